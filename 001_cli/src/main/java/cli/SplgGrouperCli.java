/*
 * Runs one Scheme script, chosen by command-line flags, from the scm directory beside the code's
 * parent directory, with all arguments bound as a Scheme list. If evaluation throws, the stack
 * trace goes to stderr and is appended to a log file, and the process exits with status 1.
 */
package cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import scheme.Pair;
import scheme.Scheme;
import scheme.Value;

class SplgGrouperCli {
	public static void main(String[] args) throws IOException {
		// When output is redirected, rewrap both streams to encode as UTF-8 with autoflush.
		if (System.console() == null) {
			System.setOut(new PrintStream(System.out, true, StandardCharsets.UTF_8));
			System.setErr(new PrintStream(System.err, true, StandardCharsets.UTF_8));
		}

		Scheme scheme = new Scheme();

		String baseDir;
		try {
			// Parent of the code source location; any failure falls back to the working directory.
			String jarPath = SplgGrouperCli.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
			baseDir = new File(jarPath).getParent();
		} catch (Exception e) {
			baseDir = ".";
		}

		Object scriptArguments = Value.NIL;
		String scriptName = "run-grouper.scm";
		String outputDir = null;
		// Walk backwards so the argument list is built in original order.
		for (int i = args.length - 1; i >= 0; i--) {
			// Flags are seen last to first, so among several mode flags the leftmost wins:
			// "--service --testcase" selects run-service.scm.
			if (args[i].equals("--analyze-input")) {
				scriptName = "analyze-input.scm";
			} else if (args[i].equals("--convert-files")) {
				scriptName = "convert-files.scm";
			} else if (args[i].equals("--testcase") || args[i].equals("--create-testcase-for")) {
				scriptName = "testcase.scm";
			} else if (args[i].equals("--service")) {
				scriptName = "run-service.scm";
			}
			if (args[i].equals("--output-dir") || args[i].equals("--output")) {
				// A trailing output flag has no value and is skipped.
				if (i + 1 < args.length) {
					outputDir = args[i + 1];
				}
			}
			scriptArguments = new Pair(args[i].toCharArray(), scriptArguments);
		}

		// For example, a baseDir of /opt/app/lib resolves to /opt/app/scm/run-grouper.scm.
		File mainFile = new File(baseDir + "/../scm/" + scriptName).getCanonicalFile();
		scheme.bind("script-name", mainFile.getPath().toCharArray());
		scheme.bind("script-arguments", scriptArguments);
		try {
			scheme.evalFile(mainFile);
		} catch (Throwable e) {
			e.printStackTrace(System.err);
			persistError(e, outputDir, baseDir);
			System.exit(1);
		}
	}

	private static void persistError(Throwable e, String outputDir, String baseDir) {
		File errFile;
		// Without an existing output directory, the log goes to last-error.log in baseDir.
		if (outputDir != null && new File(outputDir).isDirectory()) {
			errFile = new File(outputDir, "log-general.txt");
		} else {
			errFile = new File(baseDir, "last-error.log");
		}
		// Appends so earlier errors stay; write failures are swallowed so the exit still happens.
		try (FileOutputStream fos = new FileOutputStream(errFile, true);
				PrintStream ps = new PrintStream(fos, true, StandardCharsets.UTF_8)) {
			ps.println();
			ps.println("---- CLI ERROR " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")) + " ----");
			e.printStackTrace(ps);
		} catch (Exception ignored) {
		}
	}
}
