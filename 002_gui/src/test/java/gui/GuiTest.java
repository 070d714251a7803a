/*
 * Drives the real Swing application end to end: start loads the built GUI jar through its own
 * class loader, calls its main method with a language flag and waits for the new frame to show.
 * Every read or change of a Swing component goes through onEdt, and await polls such a probe until
 * it returns a value, which lets tests wait for the background scans and grouping runs to finish.
 * Private fields of the frame, such as the status label, buttons and combo boxes, are read by
 * reflection through field. File choosers and message dialogs are found among all showing windows,
 * and the frame is disposed after each test.
 */
package gui;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starts the built GUI jar in its own class loader, as java -jar does, and works its window. */
class GuiTest {

	/**
	 * Column header of the case data CSV files; in the tests the fifth column, tarifsystem, drives
	 * the release the GUI picks, for example 3 gives R_2026.
	 */
	static final String HEADER = "fall_id;burnr;alter;wohnkanton;tarifsystem;austritt;gewicht;hauptdiagnose;nebendiagnosen;behandlungen";

	@TempDir
	Path dir;
	Frame frame;
	/**
	 * Resolved against the working directory; aRunThatCannotStartGivesTheControlsBack points it at
	 * a copy in a temporary app tree.
	 */
	File jar = new File("../bin/splg-grouper-gui.jar");

	@AfterEach
	void close() {
		if (frame != null)
			frame.dispose();
	}

	Frame start(String lang) throws Exception {
		// Frames of earlier starts can still be listed after dispose, so only frames absent from
		// this snapshot that are showing count as the new one.
		List<Frame> before = Arrays.asList(Frame.getFrames());
		URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() },
				ClassLoader.getPlatformClassLoader());
		// The cast to Object passes the array as the single argument of main instead of spreading
		// it as varargs.
		loader.loadClass("gui.SplgGrouperGui").getMethod("main", String[].class).invoke(null, (Object) new String[] { "--lang", lang });
		frame = await(() -> Arrays.stream(Frame.getFrames()).filter(f -> !before.contains(f) && f.isShowing()).findFirst().orElse(null));
		return frame;
	}

	static <T> T onEdt(Callable<T> call) throws Exception {
		// invokeAndWait throws when called on the event thread, so the call then runs directly.
		if (SwingUtilities.isEventDispatchThread())
			return call.call();
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	/** Waits until the probe, run on the event thread, gives neither null nor false. */
	static <T> T await(Callable<T> probe) throws Exception {
		// Probes every 50 ms for up to 30 seconds.
		for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			T value = onEdt(probe);
			// Treating FALSE like null lets a boolean probe be awaited until it becomes true.
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth first, each parent before its children; the root itself is not in the list.
	 */
	static List<Component> components(Container root) {
		List<Component> all = new ArrayList<>();
		for (Component c : root.getComponents()) {
			all.add(c);
			if (c instanceof Container child)
				all.addAll(components(child));
		}
		return all;
	}

	<T> T find(Class<T> type, Container root) {
		return components(root).stream().filter(type::isInstance).map(type::cast).findFirst().orElse(null);
	}

	/** The showing window that holds a component of the type, or null. */
	<T> T inWindows(Class<T> type) {
		// Window.getWindows also holds dialogs, which is how the file chooser and the message
		// panes are found.
		for (Window w : Window.getWindows())
			if (w.isShowing() && find(type, w) != null)
				return find(type, w);
		return null;
	}

	AbstractButton button(String text) throws Exception {
		// Only a showing button with exactly this text counts, so buttons in hidden panels are
		// skipped until their panel appears.
		return await(() -> components(frame).stream().filter(c -> c instanceof AbstractButton b && b.getText().equals(text)
				&& b.isShowing()).map(AbstractButton.class::cast).findFirst().orElse(null));
	}

	List<String> texts() throws Exception {
		return onEdt(() -> components(frame).stream().filter(JLabel.class::isInstance).map(c -> ((JLabel) c).getText()).toList());
	}

	Object field(String name) throws Exception {
		// getDeclaredField looks only at the frame's own runtime class, not at its superclasses.
		var f = frame.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(frame);
	}

	void click(String text) throws Exception {
		AbstractButton b = button(text);
		onEdt(() -> {
			b.doClick();
			return null;
		});
	}

	String status() throws Exception {
		JLabel status = (JLabel) field("status");
		return onEdt(status::getText);
	}

	/** Clicks the button, then picks the files in the chooser that it opens. */
	void choose(String buttonText, File... files) throws Exception {
		AbstractButton b = button(buttonText);
		// invokeLater rather than onEdt: the chooser dialog is modal, so doClick would not return
		// until it closes and invokeAndWait would wait forever.
		SwingUtilities.invokeLater(b::doClick);
		JFileChooser chooser = await(() -> inWindows(JFileChooser.class));
		onEdt(() -> {
			chooser.setSelectedFiles(files);
			chooser.approveSelection();
			return null;
		});
	}

	Path write(String name, String... lines) throws Exception {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.writeString(file, String.join("\n", lines) + "\n", UTF_8);
		return file;
	}

	/**
	 * Selecting the second versorgungsbereich switches the release from A_2026 to P_2026; each
	 * language is checked by the text of its data folder button.
	 */
	@Test
	void startsInEachLanguageWithReleasesAndTheNoLicensePanel() throws Exception {
		start("de");
		button("Datenordner wählen");
		assertTrue(texts().contains("Keine Lizenz gefunden. Bitte wählen Sie eine Lizenzdatei."));
		JComboBox<?> release = (JComboBox<?>) field("release");
		assertEquals("A_2026", onEdt(release::getSelectedItem));
		onEdt(() -> {
			((JComboBox<?>) field("versorgungsbereich")).setSelectedIndex(1);
			return null;
		});
		assertEquals("P_2026", onEdt(release::getSelectedItem));
		// Disposes this frame before the next start replaces the field, so only one frame is open
		// at a time.
		close();
		start("fr");
		button("Choisir le dossier de données");
		close();
		start("it");
		button("Scegliere la cartella dei dati");
	}

	@Test
	void invalidLicenseFileIsRejected() throws Exception {
		Path lic = write("license-x.txt", "Spital X", "2026 Kantonslizenz", "2026-01-01 00:00:00", "00-11-22");
		start("de");
		choose("Lizenzdatei wählen", lic.toFile());
		JOptionPane pane = await(() -> inWindows(JOptionPane.class));
		assertEquals("Die gewählte Lizenzdatei ist ungültig.", pane.getMessage());
		onEdt(() -> {
			// Setting the value closes the dialog that shows the pane, as pressing OK would.
			pane.setValue(JOptionPane.OK_OPTION);
			return null;
		});
		// The rejected file must not have been copied into the application's license folder.
		assertFalse(new File("../license/license.txt").exists());
	}

	@Test
	void dataFolderIsScannedThenGroupedWithSpitallisten() throws Exception {
		// Case 2 has no main diagnosis and so is reported as not groupable; all rows use
		// tarifsystem 3.
		write("in/reha.csv", HEADER, "1;71234567;70;ZH;3;20260301;;I214;;", "2;71234567;80;ZH;3;20260302;;;;",
				"3;72000001;60;AG;3;20260303;;M161;;8151");
		write("in/sites.csv", "burnr;kuerzel;name;plz;kanton", "71234567;USZ;Unispital;8091;ZH");
		Path list = write("liste.csv", "burnr;splg", "71234567;KAR-RE");
		start("de");
		choose("Datenordner wählen", dir.resolve("in").toFile());
		await(() -> ((AbstractButton) field("group")).isEnabled());
		assertEquals("Bereit zum Gruppieren.", status());
		assertTrue(texts().containsAll(List.of("Standortdateien", "sites.csv", "Datendateien", "reha.csv", "SwissDRG")));
		assertEquals("R_2026", onEdt(((JComboBox<?>) field("release"))::getSelectedItem), "tarifsystem 3 is rehab");

		choose("Spitallisten wählen", list.toFile());
		button("Spitallisten zurücksetzen");
		click("Gruppieren");
		String done = await(() -> status().startsWith("Gruppierung beendet") ? status() : null);
		assertTrue(done.startsWith("Gruppierung beendet: insgesamt 3 Fälle in 1 Datendatei und 1 Standortdatei. Dauer: "), done);
		List<String> texts = texts();
		// The expected release version is read from the configuration, so the test follows
		// whatever version is installed.
		String version = Files.readAllLines(Path.of("../cfg/R_2026/version.txt")).get(0);
		assertTrue(texts.containsAll(List.of("SPLG-Übersicht", "KAR-RE", "MSK-RE", "GER-RE", "Spitallisten", "liste.csv", version,
				"Fall 2 in reha.csv nicht gruppierbar: Hauptdiagnose, Alter oder Austritt fehlt oder ist ungültig")), texts.toString());
		assertTrue(Files.exists(dir.resolve("in/output/splg-overview.xls")));

		click("Spitallisten zurücksetzen");
		button("Spitallisten wählen");
		// After a reset and a new choice, each list file is shown only once.
		assertEquals(1, texts().stream().filter("liste.csv"::equals).count(), "only the lists of the last run stay");
	}

	@Test
	void convertButtonConvertsAndRescans() throws Exception {
		// The pipe-separated stat.dat is converted into stat-falldaten.csv and moved to archiv,
		// after which the folder is scanned again.
		write("in/stat.dat", "admin|1|71234567|50|ZH|1|20260101", "diag|1|I210");
		write("in/reha.csv", HEADER, "1;71234567;70;ZH;3;20260301;;I214;;");
		start("de");
		choose("Datenordner wählen", dir.resolve("in").toFile());
		click("Dateien konvertieren");
		await(() -> ((AbstractButton) field("group")).isEnabled() && status().equals("Bereit zum Gruppieren."));
		assertTrue(texts().contains("stat-falldaten.csv"));
		assertEquals(1, texts().stream().filter("reha.csv"::equals).count(), "the rescan lists each file once");
		assertTrue(Files.exists(dir.resolve("in/archiv/stat.dat")));
	}

	@Test
	void aRunThatCannotStartGivesTheControlsBack() throws Exception {
		// A minimal app tree holds only the A_2026 configuration, so no release fits the rehab
		// data and grouping cannot start.
		for (String name : List.of("bin/splg-grouper-gui.jar", "bin/splg-grouper-cli.jar", "cfg/A_2026/splg.csv", "cfg/A_2026/version.txt")) {
			Files.createDirectories(dir.resolve("app/" + name).getParent());
			Files.copy(Path.of("..", name), dir.resolve("app/" + name));
		}
		Files.createSymbolicLink(dir.resolve("app/scm"), Path.of("../scm").toAbsolutePath());
		jar = dir.resolve("app/bin/splg-grouper-gui.jar").toFile();
		write("in/reha.csv", HEADER, "1;71234567;70;ZH;3;20260301;;I214;;");
		start("de");
		choose("Datenordner wählen", dir.resolve("in").toFile());
		await(() -> ((AbstractButton) field("group")).isEnabled());
		assertNull(onEdt(((JComboBox<?>) field("release"))::getSelectedItem), "no rehab release here");
		click("Gruppieren");
		await(() -> status().equals("Gruppierung abgebrochen."));
		button("Gruppieren");
		// After the aborted run the Gruppieren button and the file selection are enabled again.
		assertTrue(onEdt(((AbstractButton) field("selectFiles"))::isEnabled));
	}

	@Test
	void cancelStopsALongRun() throws Exception {
		List<String> lines = new ArrayList<>(List.of(HEADER));
		// 100000 rows keep the run going long enough to cancel it after the first progress status.
		for (int i = 0; i < 100_000; i++)
			lines.add(i + ";71234567;50;ZH;1;20260101;;I210;;");
		write("in/many.csv", lines.toArray(new String[0]));
		start("de");
		choose("Datenordner wählen", dir.resolve("in").toFile());
		await(() -> ((AbstractButton) field("group")).isEnabled());
		click("Gruppieren");
		await(() -> status().contains("Fälle gesamt."));
		click("Abbrechen");
		await(() -> status().equals("Gruppierung abgebrochen."));
		button("Gruppieren");
		// After cancelling, no grouping process is kept and no overview is shown.
		assertNull(field("groupProcess"));
		assertFalse(texts().contains("SPLG-Übersicht"));
	}
}
