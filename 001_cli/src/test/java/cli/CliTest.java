/*
 * Starts the packaged CLI jar in a separate JVM with stderr discarded, then compares its stdout
 * lines, exit code and written files with exact expected values. Each test builds its input in a
 * fresh JUnit temp folder and points the CLI at the shared config folder above the working
 * directory. The tests cover input analysis, conversion of pipe-separated records into the
 * semicolon case format, grouping in several output formats, splitting, filtering, translated
 * output, error logging, testcase creation and checking, and the line-by-line service mode.
 */
package cli;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.ProcessBuilder.Redirect;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the built CLI jar as users do, on folders made here. */
class CliTest {

	/**
	 * Ten semicolon-separated columns; every case row here has exactly ten fields, and the service
	 * rejects a line with 2.
	 */
	static final String HEADER = "fall_id;burnr;alter;wohnkanton;tarifsystem;austritt;gewicht;hauptdiagnose;nebendiagnosen;behandlungen";
	/**
	 * Absolute path to the config folder one level above the test's working directory.
	 */
	static final String CFG = new File("../cfg").getAbsolutePath();

	@TempDir
	Path dir;

	/**
	 * Record equality compares both code and lines, which the testcase test uses.
	 */
	record Run(int code, List<String> lines) {
	}

	/**
	 * Uses the same JVM as the tests via java.home; with stderr discarded, only stdout is
	 * compared.
	 */
	static ProcessBuilder cli(String... args) {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-jar", "../bin/splg-grouper-cli.jar"));
		cmd.addAll(List.of(args));
		return new ProcessBuilder(cmd).redirectError(Redirect.DISCARD);
	}

	/**
	 * stdout is read to the end before waitFor, so a child that fills its pipe cannot block.
	 */
	static Run run(String... args) throws Exception {
		Process p = cli(args).start();
		List<String> lines = new String(p.getInputStream().readAllBytes(), UTF_8).lines().toList();
		return new Run(p.waitFor(), lines);
	}

	/**
	 * Creates parent folders, joins lines with \n and ends the file with a newline.
	 */
	Path write(String name, String... lines) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, String.join("\n", lines) + "\n", UTF_8);
		return file;
	}

	String read(String name) throws Exception {
		return Files.readString(dir.resolve(name), UTF_8);
	}

	/** Two case data files and a sites file; 2002's site is not in the sites file. */
	void writeCases() throws Exception {
		// Case 1004 has an empty hauptdiagnose field and is the ungroupable case in later
		// expectations; 2002's burnr is missing from the sites file.
		write("in/a.csv", HEADER,
				"1001;71234567;65;ZH;1;20260315;;I210;E119;3610",
				"1002;71234567;45;AG;1;20260410;;G409;;",
				"1003;72000001;0;ZH;1;20260501;1800;P071;;",
				"1004;71234567;70;BE;1;20260612;;;I10;");
		write("in/b.csv", HEADER,
				"2001;72000001;30;ZH;2;20260220;;O800;;",
				"2002;73000000;55;ZH;1;20260701;;K359;G35;");
		write("in/sites.csv", "burnr;kuerzel;name;plz;kanton", "71234567;USZ;Unispital;8091;ZH", "72000001;KSA;Kantonsspital;5001;AG");
	}

	/** Group arguments: the options, then the defaults, which an earlier option overrides. */
	String[] group(String... options) {
		List<String> args = new ArrayList<>(List.of(options));
		args.addAll(List.of("--release", "A_2026", "--cfg-dir", CFG, "--input", dir.resolve("in").toString(),
				"--output-dir", dir.resolve("out").toString()));
		return args.toArray(new String[0]);
	}

	@Test
	void analyzeInputListsEachKindOfFile() throws Exception {
		writeCases();
		write("in/stat.dat", "admin|1|71234567|50|ZH|1|20260101");
		write("in/notes.txt", "something else");
		write("in/archiv/old.csv", HEADER);
		Run run = run("--analyze-input", dir.resolve("in").toString());
		assertEquals(0, run.code());
		// Files come in name order; the archiv subfolder and notes.txt do not appear. For b.csv,
		// tarifsystem=2 matches its first row even though its second row has 1.
		assertEquals(List.of("DATA|SwissDRG|a.csv", "INFOS|swissdrg|tarifsystem=1|austritt=20260612",
				"DATA|SwissDRG|b.csv", "INFOS|swissdrg|tarifsystem=2|austritt=20260701",
				"AUGMENT|Standorte|sites.csv", "DATA-CONVERT|MedStat|stat.dat"), run.lines());
	}

	@Test
	void convertFilesWritesCaseDataAndArchivesTheSource() throws Exception {
		// records in any order: the first diag is the main one, the last move sets the site
		write("stat.dat", "admin|1|71234567|80|ZH|1|20260105", "diag|1|I251", "admin|2|72000001|0|AG|1|20260110",
				"neu|2|1500", "diag|1|E119", "beh|1|8151", "bew|1|72000001", "diag|2|P071", "diag|1|I10",
				"beh|1|3961", "bew|1|73000000");
		// The folder is the argument; the converted file is written beside the source, which is
		// moved into archiv.
		Run run = run("--convert-files", dir.toString(), "--tech-output");
		assertEquals(List.of("IMPORT-PROGRESS|admin|2", "IMPORT-PROGRESS|neu|1", "IMPORT-PROGRESS|diag|4",
				"IMPORT-PROGRESS|beh|2", "IMPORT-PROGRESS|bew|2", "WRITE-PROGRESS|2", "ARCHIVE"), run.lines());
		assertEquals(String.join("\n", HEADER, "1;73000000;80;ZH;1;20260105;;I251;E119,I10;8151,3961",
				"2;72000001;0;AG;1;20260110;1500;P071;;", ""), read("stat-falldaten.csv"));
		assertFalse(Files.exists(dir.resolve("stat.dat")));
		assertTrue(Files.exists(dir.resolve("archiv/stat.dat")));
	}

	@Test
	void groupReportsEveryFileAndCountsPerSplg() throws Exception {
		writeCases();
		Run run = run(group("--fmt", "csv", "--gaf", "verbose", "--tech-output"));
		assertEquals(0, run.code());
		// The expected version is read from the release's version.txt, so the test does not fix
		// its value.
		String version = Files.readAllLines(Path.of(CFG, "A_2026", "version.txt")).get(0);
		// The last number of DATA-END runs cumulatively, 4 after a.csv and 6 after b.csv, matching
		// TOTAL|6; BP counts 1 case with 0 groupable, the ungroupable 1004.
		assertEquals(List.of("RELEASE|A_2026", "DEF-VERSION|" + version,
				"AUGMENT-BEGIN|sites.csv|Standorte|1|1", "AUGMENT-END|sites.csv|Standorte|1|1",
				"DATA-BEGIN|a.csv|SwissDRG|1|2",
				"ERROR|Fall 1004 in a.csv nicht gruppierbar: Hauptdiagnose, Alter oder Austritt fehlt oder ist ungültig",
				"DATA-END|a.csv|SwissDRG|1|2|4|4", "DATA-BEGIN|b.csv|SwissDRG|2|2", "DATA-END|b.csv|SwissDRG|2|2|2|6",
				"OVERVIEW|NEO1.1|1|1", "OVERVIEW|HER1.1|1|1", "OVERVIEW|NEU1|2|2", "OVERVIEW|GEB1|1|1", "OVERVIEW|BP|1|0",
				"OVERVIEW-END", "TOTAL|6"), run.lines());
		assertEquals(String.join("\n", "splg;bezeichnung;total;gruppierbar", "NEO1.1;Neonatologie Frühgeborene;1;1",
				"HER1.1;Herzchirurgie;1;1", "NEU1;Neurologie;2;2", "GEB1;Grundversorgung Geburtshilfe;1;1",
				"BP;Basispaket Chirurgie und Innere Medizin;1;0", ""), read("out/splg-overview.csv"));
		// 1004 still gets a row, with splg BP and gruppierbar 0, and 2002 is grouped even though
		// its site is not in the sites file.
		assertEquals(String.join("\n", "fall_id;splg;burnr;wohnkanton;hauptdiagnose;gruppierbar",
				"1001;HER1.1;71234567;ZH;I210;1", "1002;NEU1;71234567;AG;G409;1", "1003;NEO1.1;72000001;ZH;P071;1",
				"1004;BP;71234567;BE;;0", "2001;GEB1;72000001;ZH;O800;1", "2002;NEU1;73000000;ZH;K359;1", ""),
				read("out/splg-gaf.csv"));
	}

	@Test
	void progressComesEveryHundredCases() throws Exception {
		// 250 rows give progress at 100 and 200 only, none at 250.
		List<String> lines = new ArrayList<>(List.of(HEADER));
		for (int i = 0; i < 250; i++)
			lines.add(i + ";71234567;50;ZH;1;20260101;;I210;;");
		write("in/many.csv", lines.toArray(new String[0]));
		Run run = run(group("--tech-output"));
		assertEquals(List.of("PROGRESS|many.csv|100|100", "PROGRESS|many.csv|200|200"),
				run.lines().stream().filter(l -> l.startsWith("PROGRESS")).toList());
		// Without --fmt the output is the .xls file.
		assertTrue(Files.exists(dir.resolve("out/splg-overview.xls")), "excel is the default format");
	}

	/** The cell values of a written table, in order, whatever its format. */
	static List<String> cells(String text, String regex) {
		List<String> out = new ArrayList<>();
		for (Matcher m = Pattern.compile(regex).matcher(text); m.find();)
			out.add(m.group(1).replace("\"", ""));
		return out;
	}

	@Test
	void everyFormatHoldsTheSameRows() throws Exception {
		writeCases();
		run(group("--fmt", "csv", "--gaf", "standard"));
		String csv = read("out/splg-overview.csv") + read("out/splg-gaf.csv");
		// Header lines are removed, then each non-empty field becomes a cell; [^;\n]+ skips empty
		// fields.
		List<String> expected = cells(csv.replaceAll("(?m)^(splg|fall_id);.*\n", ""), "([^;\n]+)");
		// One regex per format, each capturing a single value.
		String[][] formats = { { "json", ":(\"[^\"]*\"|\\d+)" }, { "xml", "<\\w+>([^<]*)</\\w+>" },
				{ "scm", "\\(\\w+ \\. (\"[^\"]*\"|\\d+)\\)" }, { "excel", "<Data ss:Type=\"\\w+\">([^<]*)</Data>" } };
		for (String[] format : formats) {
			run(group("--fmt", format[0], "--gaf", "standard"));
			String ext = format[0].equals("excel") ? "xls" : format[0];
			String text = read("out/splg-overview." + ext) + read("out/splg-gaf." + ext);
			List<String> found = cells(text, format[1]);
			// The Excel file holds its header texts as Data cells, so they are removed by value.
			if (ext.equals("xls"))
				found.removeIf(List.of("splg", "bezeichnung", "total", "gruppierbar", "fall_id")::contains);
			assertEquals(expected, found, format[0]);
		}
	}

	@Test
	void splitWritesOneFilePerKeyValue() throws Exception {
		writeCases();
		// Keys come from the site's canton and short code, not the residence canton: 1004 lives in
		// BE but lands in ZH_USZ, and 2002, whose site is unknown, gets both parts empty.
		run(group("--fmt", "csv", "--gaf", "standard", "--split", "kanton-skz"));
		assertEquals("fall_id;splg\n1001;HER1.1\n1002;NEU1\n1004;BP\n", read("out/splg-gaf_ZH_USZ.csv"));
		assertEquals("fall_id;splg\n1003;NEO1.1\n2001;GEB1\n", read("out/splg-gaf_AG_KSA.csv"));
		assertEquals("fall_id;splg\n2002;NEU1\n", read("out/splg-gaf__.csv"));
		assertTrue(read("out/splg-overview_AG_KSA.csv").contains("GEB1;Grundversorgung Geburtshilfe;1;1"));
		// A separate output folder keeps these files apart from the first split; 1002 is the only
		// case with burnr 71234567 and AG.
		run(group("--fmt", "csv", "--gaf", "standard", "--split", "burnr-wohnkanton", "--output-dir", dir.resolve("out2").toString()));
		assertEquals("fall_id;splg\n1002;NEU1\n", read("out2/splg-gaf_71234567_AG.csv"));
	}

	@Test
	void overrideAndSpitallisteFilterChangeTheCases() throws Exception {
		writeCases();
		// Pairs a burnr with the splg allowed for that site.
		Path list = write("liste.csv", "burnr;splg", "71234567;NEU1", "72000001;NEO1.1");
		// The override sets every wohnkanton to TI; the filter keeps only pairs on the list: 1002
		// (71234567, NEU1) and 1003 (72000001, NEO1.1), dropping 1001's HER1.1 and 2002's unlisted
		// site.
		Run run = run(group("--fmt", "csv", "--gaf", "verbose", "--tech-output", "--wohnkanton-override", "TI",
				"--spitalliste", list.toString(), "--filter-cases-sl"));
		assertTrue(run.lines().contains("SPITALLISTE|" + list));
		assertEquals(List.of("OVERVIEW|NEO1.1|1|1", "OVERVIEW|NEU1|1|1", "OVERVIEW-END", "TOTAL|2"),
				run.lines().subList(run.lines().size() - 4, run.lines().size()));
		assertEquals(String.join("\n", "fall_id;splg;burnr;wohnkanton;hauptdiagnose;gruppierbar",
				"1002;NEU1;71234567;TI;G409;1", "1003;NEO1.1;72000001;TI;P071;1", ""), read("out/splg-gaf.csv"));
		// a list without the filter flag only reports the list
		assertTrue(run(group("--spitalliste", list.toString(), "--tech-output")).lines().contains("TOTAL|6"));
	}

	@Test
	void withoutTechOutputLinesAreReadableInTheLanguage() throws Exception {
		writeCases();
		// Without --tech-output, messages come translated into the chosen language, and the total
		// is the last line.
		List<String> lines = run(group("--lang", "fr")).lines();
		assertTrue(lines.contains("Erreur : Cas 1004 dans a.csv non groupable : diagnostic principal, âge ou sortie manquant ou invalide"));
		assertEquals("Total : 6 cas", lines.get(lines.size() - 1));
	}

	@Test
	void unknownReleaseOrInputFolderEndsInTheLog() throws Exception {
		writeCases();
		// An unknown release gives exit code 1 and a message in the output folder's general log.
		assertEquals(1, run(group("--release", "X_1999")).code());
		assertTrue(read("out/log-general.txt").contains("unknown release X_1999"));
		assertEquals(1, run(group("--input", dir.resolve("missing").toString())).code());
		assertTrue(read("out/log-general.txt").contains("input folder not found"));
	}

	@Test
	void testcaseIsCreatedAndRegrouped() throws Exception {
		writeCases();
		String out = dir.resolve("tc").toString();
		// The testcase file holds the release, the expected splg, the header and the case's row as
		// given.
		assertEquals(0, run("--create-testcase-for", "2002", "--input", dir.resolve("in").toString(), "--release", "A_2026",
				"--cfg-dir", CFG, "--output", out).code());
		assertEquals(String.join("\n", "release=A_2026", "splg=NEU1", HEADER, "2002;73000000;55;ZH;1;20260701;;K359;G35;", ""),
				read("tc/testcase-2002.txt"));
		assertEquals(new Run(0, List.of("TESTCASE|2002|OK|NEU1")), run("--testcase", out + "/testcase-2002.txt", "--cfg-dir", CFG));
		write("tc/edited.txt", read("tc/testcase-2002.txt").replace("splg=NEU1", "splg=KAR1"));
		// A mismatch gives FAIL with the file's splg, then the grouped one, and exit code 1.
		assertEquals(new Run(1, List.of("TESTCASE|2002|FAIL|KAR1|NEU1")), run("--testcase", out + "/edited.txt", "--cfg-dir", CFG));
		// An unknown case id gives exit 1, logged in the --output folder.
		assertEquals(1, run("--create-testcase-for", "9999", "--input", dir.resolve("in").toString(), "--release", "A_2026",
				"--cfg-dir", CFG, "--output", out).code());
		assertTrue(read("tc/log-general.txt").contains("case 9999 not found"));
	}

	@Test
	void serviceAnswersEachLineBeforeTheNext() throws Exception {
		// Each line is written and flushed, and its answer is read before the next is sent, so the
		// test hangs if the CLI buffers its answers.
		Process p = cli("--service", "--release", "A_2026", "--cfg-dir", CFG).start();
		try (Writer in = new java.io.OutputStreamWriter(p.getOutputStream(), UTF_8);
				BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), UTF_8))) {
			// Answers are id|splg|groupable flag; case 2 has no hauptdiagnose and gets BP with 0.
			String[][] exchanges = { { "1;71234567;65;ZH;1;20260315;;I210;;", "1|KAR1|1" },
					{ "2;71234567;65;ZH;1;20260315;;;;", "2|BP|0" }, { "bad;line", "ERROR|Zeile mit 2 statt 10 Spalten" },
					{ "3;7;1;ZH;1;20260101;900;P071;;", "3|NEO1.1|1" } };
			for (String[] exchange : exchanges) {
				in.write(exchange[0] + "\n");
				in.flush();
				assertEquals(exchange[1], out.readLine());
			}
		}
		// Closing stdin ends the service with exit code 0.
		assertEquals(0, p.waitFor());
	}

	@Test
	void matchingRules() throws Exception {
		// A minimal release in the temp folder: version.txt and one splg.csv table of rules by
		// field and codes.
		write("cfg/T_1/version.txt", "test");
		write("cfg/T_1/splg.csv", "splg;bezeichnung;feld;codes", "W;weight;gewicht;2000", "H;hd;hd;A1", "D;diag;diag;B2",
				"T;beh;beh;991 992", "H2;hd again;hd;A", "X;all;alle;");
		// The file becomes stdin, so the service ends at its end and all answers can be read at
		// once.
		Process p = cli("--service", "--release", "T_1", "--cfg-dir", dir.resolve("cfg").toString())
				.redirectInput(write("lines.txt",
						"w;1;1;ZH;1;20260101;1999;A1;;", // first row wins
						"h;1;1;ZH;1;20260101;2000;A1;;", // the weight bound is exclusive
						"d;1;1;ZH;1;20260101;;Z9;C1,B22;", // diag: a nebendiagnose
						"e;1;1;ZH;1;20260101;;B2;;", // diag: the hauptdiagnose
						"t;1;1;ZH;1;20260101;;Z9;;55,9921", // beh: a code prefix
						"a;1;1;ZH;1;20260101;;A5;;", // a later hd row
						"x;1;1;ZH;1;20260101;0;Z1;;", // the catch-all
						"n;1;x;ZH;1;20260101;;Z1;;", // not groupable: alter
						"m;1;1;ZH;1;2026011;;Z1;;").toFile()) // not groupable: austritt
				.start();
		// Ungroupable cases n and m still receive the catch-all X, with flag 0.
		assertEquals(List.of("w|W|1", "h|H|1", "d|D|1", "e|D|1", "t|T|1", "a|H2|1", "x|X|1", "n|X|0", "m|X|0"),
				new String(p.getInputStream().readAllBytes(), UTF_8).lines().toList());
	}
}
