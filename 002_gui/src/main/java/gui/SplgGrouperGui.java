/*
 * Provides a Swing window that collects an input folder, optional Spitalliste files, a care area,
 * a release, an output format and further options, and runs a separate CLI jar as a child process
 * for three passes: analyze the input, convert files, and group. Each pass follows the same path.
 * buildCliCommand makes the command line, a reader thread turns each stdout line into a handler
 * call on the event thread, and a waiter thread waits for the process and its readers before it
 * posts a completion method. The handlers parse pipe-separated records into shared lists and
 * counters, and refreshOutput redraws the results panel from them. The group button is enabled by
 * scanCompleted only after a scan finds data files, and a conversion starts a fresh scan when it
 * ends. At startup a license check may put a notice panel above the controls.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Year;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Graphical front end of the SPLG-Grouper. It drives the headless CLI as an external process
 * and parses its machine-readable output.
 */
@SuppressWarnings("serial")
public class SplgGrouperGui extends JFrame {

   /**
    * Shown in the window title; VERSION_MAJOR is the value passed to isValid when checkLicense
    * decides whether to show the expired-license panel.
    */
   private static final String VERSION = "2026.2";
   private static final int VERSION_MAJOR = 2026;

   /**
    * Directory of the running jar, or "." when it cannot be found; the license and cfg folders are
    * resolved from its parent, and the CLI jar is expected inside it.
    */
   private final String baseDir;

   // gui components
   private final JPanel mainPanel;
   /**
    * selectFiles and selectSpitallisten are disabled while a group run is active; convertFiles
    * disables only selectFiles.
    */
   private final JButton selectFiles, selectSpitallisten;
   /**
    * The item order of versorgungsbereich must match BEREICH_CODES and bereichToIndex, because the
    * selected index is mapped to a code through them.
    */
   private final JComboBox<String> versorgungsbereich, release;
   private final JRadioButton fmtExcel, fmtCsv, fmtJson, fmtXml, fmtScm;
   private final JRadioButton gafOhne, gafStandard, gafErweitert;
   private final JComboBox<String> split;
   /**
    * Both buttons sit in groupRow as CardLayout cards, so exactly one of them is visible at a
    * time.
    */
   private final JButton group, cancel;
   private JPanel groupRow;
   private CardLayout groupRowLayout;
   /**
    * Set by cancelClick or by a group start that throws, and read by groupCompleted to choose
    * between the cancelled and the finished summary; groupClick resets it.
    */
   private boolean cancelled;
   // extended group options (hidden by default)
   private JCheckBox showExtended;
   private JPanel extendedPanel;
   private JCheckBox filterCasesSl;
   private JTextField wohnkantonOverride;
   private final JLabel status;
   /**
    * Filled from DEF-VERSION records and reset by groupClick; refreshOutput shows its section only
    * while it is not empty.
    */
   private String defVersionText = "";
   private final JScrollPane scrollPane;
   private final JPanel resultsPanel;
   private JPanel licPanel;      // shown while no valid license is present
   private JPanel convPanel;     // shown when the input data needs conversion
   /**
    * Each field holds the running child of its pass and is set back to null by the matching
    * completion method; the window listener kills any that are still alive.
    */
   private Process scanProcess, convertProcess, groupProcess;

   /**
    * inputDir stays null until a folder is chosen, and refreshOutput shows the folder heading only
    * once it is set; outputDir is always the "output" subfolder of inputDir.
    */
   private String inputDir, outputDir;
   /**
    * Every cfg release folder whose name starts with A, R or P, sorted newest first by
    * collectReleases; the release combo shows only the subset for the selected area.
    */
   private final List<String> allReleases = new ArrayList<>();

   // data of the SCAN-INPUT pass
   private final List<String> augmentfiles = new ArrayList<>(), augmenttypes = new ArrayList<>();
   private final List<String> datafiles = new ArrayList<>(), datatypes = new ArrayList<>();
   private final List<String> convertfiles = new ArrayList<>(), converttypes = new ArrayList<>();
   /**
    * Empty until an INFOS record supplies a value; scanCompleted uses both to choose the
    * preliminary area and release.
    */
   private String infosTarifsystem = "", infosJahr = "";

   // data of the GROUP pass
   private final List<String> errors = new ArrayList<>();
   /**
    * While this list is not empty, refreshOutput shows the overview table in place of the augment
    * and data file listings.
    */
   private final List<String> overview = new ArrayList<>();        // "splg|total|groupable"
   /**
    * Absolute paths chosen by the user; clearData leaves them alone, so they survive a folder
    * change, and groupClick passes each one as its own --spitalliste argument.
    */
   private final List<String> slfiles = new ArrayList<>();
   /**
    * Paths reported by SPITALLISTE records during grouping; only their file names are displayed.
    */
   private final List<String> sldefs = new ArrayList<>();
   private String currentFilename = "", currentFiletype = "";
   /**
    * Taken from the latest group progress record and used only to build the status text; PROGRESS
    * lines reuse the file index and type of the preceding DATA-BEGIN.
    */
   private int currentFile = 0, currentTotalFiles = 0, currentCount = 0, currentTotalCount = 0;
   /**
    * Start time of the current group run in epoch milliseconds; elapsed is measured against it on
    * every output line and again in groupCompleted.
    */
   private long started = 0;
   /**
    * Keyed by the file name from DATA-END, and looked up by refreshOutput with the names from the
    * scan, so a count is shown only when the two names are identical.
    */
   private final Map<String, Integer> datafileCounts = new HashMap<>();
   /**
    * Counted up as AUGMENT-END and DATA-END records arrive, with totalCases taken from TOTAL; all
    * three feed the summary in groupCompleted.
    */
   private int numAugmentFiles = 0, numDataFiles = 0, totalCases = 0;
   private long elapsed = 0;

   // ---------------------------------------------------------------------------

   public SplgGrouperGui() {
      super("SPLG-Grouper " + VERSION);
      this.baseDir = detectBaseDir();

      // Closing is left to the listener below, so that child processes are killed before the JVM
      // exits.
      setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
      addWindowListener(new WindowAdapter() {
         @Override
         public void windowClosing(WindowEvent e) {
            destroyProcess(scanProcess);
            destroyProcess(convertProcess);
            destroyProcess(groupProcess);
            dispose();
            // System.exit ends the JVM even though reader and waiter threads may still be running.
            System.exit(0);
         }
      });
      setSize(800, 600);
      setLocationRelativeTo(null);
      loadIcon();

      setLayout(new BorderLayout());

      // --- top control area --------------------------------------------------
      mainPanel = new JPanel();
      // Each row gets a maximum size of unbounded width and preferred height, so the vertical
      // BoxLayout stretches rows across but never gives them extra height.
      mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));

      // row 1: select data folder / select spitallisten
      JPanel row1 = new JPanel(new GridLayout(1, 2, 8, 0));
      row1.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
      selectFiles = new JButton(I18n.tr("BtnSelectDataFolder"));
      selectFiles.addActionListener(e -> selectFilesClick());
      selectSpitallisten = new JButton(I18n.tr("BtnSelectSpitallisten"));
      selectSpitallisten.addActionListener(e -> selectSpitallistenClick());
      row1.add(selectFiles);
      row1.add(selectSpitallisten);
      // The maximum height is fixed from the preferred height measured right after the row is
      // filled, so later changes to its content do not resize it.
      row1.setMaximumSize(new Dimension(Integer.MAX_VALUE, row1.getPreferredSize().height));
      mainPanel.add(row1);

      // row 2: Versorgungsbereich / Release
      JPanel row2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 4));
      row2.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
      row2.add(new JLabel(I18n.tr("LblVersorgungsbereich")));
      versorgungsbereich = new JComboBox<>(new String[] {
            I18n.tr("BereichAkutsomatik"), I18n.tr("BereichPsychiatrie"), I18n.tr("BereichRehabilitation")});
      versorgungsbereich.setPreferredSize(new Dimension(250, versorgungsbereich.getPreferredSize().height));
      // Refills the release combo with the releases of the chosen area, so when scanCompleted
      // switches the area the list is rebuilt before the preliminary release is picked.
      versorgungsbereich.addActionListener(e -> versorgungsbereichChanged());
      row2.add(versorgungsbereich);
      row2.add(new JLabel(I18n.tr("LblRelease")));
      release = new JComboBox<>();
      release.setPreferredSize(new Dimension(250, release.getPreferredSize().height));
      row2.add(release);
      row2.setMaximumSize(new Dimension(Integer.MAX_VALUE, row2.getPreferredSize().height));
      mainPanel.add(row2);

      // row 3: format
      JPanel row3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      row3.setBorder(BorderFactory.createEmptyBorder(8, 4, 0, 4));
      JLabel fmtLabel = new JLabel(I18n.tr("LblFmt"));
      fmtLabel.setPreferredSize(new Dimension(60, fmtLabel.getPreferredSize().height));
      row3.add(fmtLabel);
      ButtonGroup fmtGroup = new ButtonGroup();
      // Excel starts selected, and the ButtonGroup keeps exactly one format chosen, so groupClick
      // always adds one --fmt pair.
      fmtExcel = new JRadioButton("Excel", true);
      fmtCsv = new JRadioButton("CSV");
      fmtJson = new JRadioButton("JSON");
      fmtXml = new JRadioButton("XML");
      fmtScm = new JRadioButton("SCM");
      fmtGroup.add(fmtExcel);
      fmtGroup.add(fmtCsv);
      fmtGroup.add(fmtJson);
      fmtGroup.add(fmtXml);
      fmtGroup.add(fmtScm);
      row3.add(fmtExcel);
      row3.add(fmtCsv);
      row3.add(fmtJson);
      row3.add(fmtXml);
      row3.add(fmtScm);
      row3.setMaximumSize(new Dimension(Integer.MAX_VALUE, row3.getPreferredSize().height));
      mainPanel.add(row3);

      // row 4: GAF
      JPanel row4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      row4.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      JLabel gafLabel = new JLabel(I18n.tr("LblGaf"));
      gafLabel.setPreferredSize(new Dimension(60, gafLabel.getPreferredSize().height));
      row4.add(gafLabel);
      ButtonGroup gafGroup = new ButtonGroup();
      // The first option is the default and adds no --gaf flag; the other two map to "standard"
      // and "verbose".
      gafOhne = new JRadioButton(I18n.tr("GafOhne"), true);
      gafStandard = new JRadioButton(I18n.tr("GafStandard"));
      gafErweitert = new JRadioButton(I18n.tr("GafErweitert"));
      gafGroup.add(gafOhne);
      gafGroup.add(gafStandard);
      gafGroup.add(gafErweitert);
      row4.add(gafOhne);
      row4.add(gafStandard);
      row4.add(gafErweitert);
      row4.setMaximumSize(new Dimension(Integer.MAX_VALUE, row4.getPreferredSize().height));
      mainPanel.add(row4);

      // extended group options, folded away behind a checkbox
      JPanel rowExt = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      rowExt.setBorder(BorderFactory.createEmptyBorder(4, 4, 0, 4));
      showExtended = new JCheckBox(I18n.tr("ChkShowExtended"));
      // The lambda reads the extendedPanel field when the box is clicked, so it may refer to the
      // panel before that panel is created below.
      showExtended.addActionListener(e -> extendedPanel.setVisible(showExtended.isSelected()));
      rowExt.add(showExtended);
      rowExt.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowExt.getPreferredSize().height));
      mainPanel.add(rowExt);

      extendedPanel = new JPanel(); // populated with the rows below
      extendedPanel.setLayout(new BoxLayout(extendedPanel, BoxLayout.Y_AXIS));
      extendedPanel.setVisible(false);

      // row 5: split rule
      JPanel row5 = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      row5.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      JLabel splitLabel = new JLabel(I18n.tr("LblSplit"));
      splitLabel.setPreferredSize(new Dimension(60, splitLabel.getPreferredSize().height));
      row5.add(splitLabel);
      // The item order must match SPLIT_TOKENS index for index (16 entries each); index 0 adds no
      // --split flag.
      split = new JComboBox<>(new String[] {
            I18n.tr("SplitNone"), I18n.tr("SplitBurnr"), I18n.tr("SplitBurnrPlz"),
            I18n.tr("SplitKanton"), I18n.tr("SplitKantonBurnr"), I18n.tr("SplitKantonBurnrPlz"),
            I18n.tr("SplitKantonPlz"), I18n.tr("SplitKantonKuerzel"), I18n.tr("SplitKantonName"),
            I18n.tr("SplitPlz"), I18n.tr("SplitKuerzel"), I18n.tr("SplitName"),
            I18n.tr("SplitWohnkanton"), I18n.tr("SplitBurnrWohnkanton"), I18n.tr("SplitNameWohnkanton"),
            I18n.tr("SplitKuerzelWohnkanton")});
      row5.add(split);
      row5.setMaximumSize(new Dimension(Integer.MAX_VALUE, row5.getPreferredSize().height));
      extendedPanel.add(row5);

      // row 6: case filter checkbox, then the wohnkanton override
      JPanel rowAdv = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      rowAdv.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      filterCasesSl = new JCheckBox(I18n.tr("ChkFilterCasesSl"));
      rowAdv.add(filterCasesSl);
      rowAdv.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowAdv.getPreferredSize().height));
      extendedPanel.add(rowAdv);

      JPanel rowOv = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 0));
      rowOv.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
      JLabel ovLabel = new JLabel(I18n.tr("LblWohnkantonOverride"));
      ovLabel.setPreferredSize(new Dimension(ovLabel.getPreferredSize().width + 16,
            ovLabel.getPreferredSize().height));
      rowOv.add(ovLabel);
      // The text is trimmed in groupClick, and only a non-empty value is passed on as
      // --wohnkanton-override.
      wohnkantonOverride = new JTextField(4);
      rowOv.add(wohnkantonOverride);
      rowOv.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowOv.getPreferredSize().height));
      extendedPanel.add(rowOv);

      extendedPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE,
            extendedPanel.getPreferredSize().height));
      mainPanel.add(extendedPanel);

      // group/cancel row (same space, swapped via CardLayout)
      group = new JButton(I18n.tr("BtnGroup"));
      // Stays disabled until scanCompleted finds at least one data file.
      group.setEnabled(false);
      group.addActionListener(e -> groupClick());
      cancel = new JButton(I18n.tr("BtnCancel"));
      cancel.addActionListener(e -> cancelClick());
      // CardLayout shows the first card added, so "group" is visible at start; groupClick and
      // groupCompleted switch between the cards by name.
      groupRowLayout = new CardLayout();
      groupRow = new JPanel(groupRowLayout);
      groupRow.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
      groupRow.add(group, "group");
      groupRow.add(cancel, "cancel");
      groupRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, groupRow.getPreferredSize().height));
      mainPanel.add(groupRow);

      // status line
      status = new JLabel(I18n.tr("StatusReady")); // overwritten when files are scanned
      status.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
      JPanel statusRow = new JPanel(new BorderLayout());
      statusRow.add(status, BorderLayout.WEST);
      statusRow.setMaximumSize(new Dimension(Integer.MAX_VALUE, statusRow.getPreferredSize().height));
      mainPanel.add(statusRow);

      add(mainPanel, BorderLayout.NORTH);

      // --- results area (scrollable) -----------------------------------------
      resultsPanel = new JPanel(new GridBagLayout());
      resultsPanel.setBackground(Color.WHITE);
      scrollPane = new JScrollPane(resultsPanel);
      scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
      scrollPane.setBorder(BorderFactory.createEmptyBorder(0, 8, 8, 8));
      add(scrollPane, BorderLayout.CENTER);

      // --- initial data ------------------------------------------------------
      collectReleases();
      versorgungsbereich.setSelectedIndex(0);
      filterReleases("A");

      // --- license check -----------------------------------------------------
      checkLicense();
   }

   // ---------------------------------------------------------------------------
   // startup helpers

   private String detectBaseDir() {
      try {
         // For a jar this is the jar file, so its parent is the folder holding it; a null code
         // source or a bad URI ends in the catch and gives ".".
         String path = SplgGrouperGui.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
         return new File(path).getParent();
      } catch (Exception e) {
         return ".";
      }
   }

   private void loadIcon() {
      try {
         // The name is resolved relative to the class's package, so the image must sit next to the
         // class; without it the default icon stays.
         URL url = getClass().getResource("splg-grouper-favicon.png");
         if (url != null)
            setIconImage(ImageIO.read(url));
      } catch (Exception e) {
         // icon is optional
      }
   }

   /**
    * Only a live process is killed, and the call does not wait for it to exit; null is accepted.
    */
   private void destroyProcess(Process p) {
      if (p != null && p.isAlive()) {
         try { p.destroyForcibly(); } catch (Exception e) { /* ignore */ }
      }
   }

   // ---------------------------------------------------------------------------
   // license handling

   /** Locate the best license file in {@code <base>/../license}. */
   private GrouperLicense findLicense() {
      // Considers files named license*.txt, ignoring case, that have a non-empty license code. The
      // first such file is kept, and it is replaced by one that passes isValid(0) when the kept
      // one does not, or, when both pass, by one with a higher getVersion. Example: invalid X,
      // then valid 2025, then valid 2026 gives 2026. When none pass, the first file met stays, and
      // listFiles gives no defined order.
      File licdir = new File(baseDir + "/../license");
      GrouperLicense best = null;
      if (licdir.isDirectory()) {
         File[] files = licdir.listFiles();
         if (files != null) {
            for (File file : files) {
               String name = file.getName().toLowerCase();
               if (!name.startsWith("license") || !name.endsWith(".txt"))
                  continue;
               GrouperLicense lic = new GrouperLicense(file.getAbsolutePath());
               if (lic.getLicensecode().isEmpty())
                  continue;
               if (best == null) {
                  best = lic;
               } else if (lic.isValid(0) && !best.isValid(0)) {
                  best = lic;
               } else if (lic.isValid(0) && best.isValid(0) && lic.getVersion() > best.getVersion()) {
                  best = lic;
               }
            }
         }
      }
      return best;
   }

   private void checkLicense() {
      // Without a valid license only a notice panel is added; no control is disabled here.
      GrouperLicense best = findLicense();
      if (best == null) {
         insertLicensePanel(I18n.tr("MsgNoLicense"));
      } else if (!best.isValid(VERSION_MAJOR)) {
         insertLicensePanel(I18n.tr("MsgLicenseExpired"));
      }
   }

   private void insertLicensePanel(String text) {
      licPanel = new JPanel(new BorderLayout(0, 4));
      licPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      JLabel msg = new JLabel(text);
      msg.setFont(msg.getFont().deriveFont(Font.BOLD));
      licPanel.add(msg, BorderLayout.NORTH);
      JButton btn = new JButton(I18n.tr("BtnSelectLicense"));
      btn.addActionListener(e -> loadLicenseClicked());
      JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      btnRow.add(btn);
      licPanel.add(btnRow, BorderLayout.CENTER);
      licPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, licPanel.getPreferredSize().height));
      // Index 0 puts the panel above every other row; when a conversion panel is added later, that
      // one ends up on top.
      mainPanel.add(licPanel, 0);
      mainPanel.revalidate();
      mainPanel.repaint();
   }

   private void loadLicenseClicked() {
      JFileChooser fc = new JFileChooser();
      fc.setFileFilter(new FileNameExtensionFilter(I18n.tr("DialogLicenseFilter"), "txt"));
      fc.setMultiSelectionEnabled(false);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         String path = fc.getSelectedFile().getAbsolutePath();
         // The file is checked before the copy, and the copy is written as license.txt in the
         // license folder, replacing any file with that name.
         if (isValidLicense(path)) {
            File licdir = new File(baseDir + "/../license");
            if (licdir.isDirectory()) {
               try {
                  copyFile(new File(path), new File(licdir, "license.txt"));
               } catch (Exception e) {
                  JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseCopyFailed"));
               }
            } else {
               JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseCopyFailed"));
            }
            // The panel goes away once the chosen file passes the check, even when the copy
            // failed; the license folder is read again only by checkLicense at the next start.
            mainPanel.remove(licPanel);
            licPanel = null;
            mainPanel.revalidate();
            mainPanel.repaint();
         } else {
            JOptionPane.showMessageDialog(this, I18n.tr("MsgLicenseInvalid"));
         }
      }
   }

   private boolean isValidLicense(String path) {
      try {
         GrouperLicense lic = new GrouperLicense(path);
         // The license is checked against its own version, not VERSION_MAJOR, and any exception
         // from reading it counts as invalid.
         return lic.isValid(lic.getVersion());
      } catch (Exception e) {
         return false;
      }
   }

   private void copyFile(File src, File dst) throws IOException {
      try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
         byte[] buf = new byte[8192];
         int n;
         // read returns -1 at end of stream, and never 0 for this non-empty buffer, so the loop
         // copies everything; both streams are closed by try-with-resources and the target is
         // created or truncated.
         while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
      }
   }

   // ---------------------------------------------------------------------------
   // releases (one combined list, derived from the cfg/<RELEASE> folders)

   private void collectReleases() {
      allReleases.clear();
      // listFiles returns null when the cfg folder is missing or unreadable, which leaves the list
      // empty.
      File[] dirs = new File(baseDir + "/../cfg").listFiles(File::isDirectory);
      if (dirs != null) {
         for (File dir : dirs) {
            String name = dir.getName();
            if (name.startsWith("A") || name.startsWith("R") || name.startsWith("P"))
               allReleases.add(name);
         }
      }
      // Sorted in descending order, and names of exactly two "_" parts get "_zzzz" appended so
      // they rank above their longer variants. Example: "A_2026" becomes "A_2026_zzzz" and comes
      // before "A_2026_1", which comes before "A_2025".
      allReleases.sort((release1, release2) -> {
         String key1 = release1.split("_").length == 2 ? release1 + "_zzzz" : release1;
         String key2 = release2.split("_").length == 2 ? release2 + "_zzzz" : release2;
         return key2.compareTo(key1);
      });
   }

   private void filterReleases(String prefix) {
      // When no release matches, the combo stays empty and getSelectedItem returns null, which
      // makes the group start fail and end as cancelled in groupClick.
      release.removeAllItems();
      for (String rel : allReleases) {
         if (rel.startsWith(prefix))
            release.addItem(rel);
      }
      if (release.getItemCount() > 0)
         release.setSelectedIndex(0);
   }

   // --- CLI token maps (split index / versorgungsbereich) ----------------------

   private static final String[] BEREICH_CODES = {"A", "P", "R"};

   /** split index i -> CLI token (index 0 = no split rule). */
   private static final String[] SPLIT_TOKENS = {"no", "burnr", "burnr-plz", "kanton", "kanton-burnr",
         "kanton-burnr-plz", "kanton-plz", "kanton-skz", "kanton-sn", "plz", "skz", "sn",
         "wohnkanton", "burnr-wohnkanton", "sn-wohnkanton", "skz-wohnkanton"};

   /** Versorgungsbereich CLI code -> combo-box index. */
   private static int bereichToIndex(String code) {
      // The inverse of BEREICH_CODES; any unknown code falls back to index 0.
      switch (code) {
         case "P": return 1;
         case "R": return 2;
         default: return 0;
      }
   }

   private void versorgungsbereichChanged() {
      // The index is -1 when nothing is selected, and the bounds check skips that case.
      int sel = versorgungsbereich.getSelectedIndex();
      if (sel >= 0 && sel < BEREICH_CODES.length)
         filterReleases(BEREICH_CODES[sel]);
   }

   // ---------------------------------------------------------------------------
   // folder / spitalliste selection

   private void selectFilesClick() {
      JFileChooser fc = new JFileChooser();
      fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      fc.setDialogTitle(I18n.tr("BtnSelectDataFolder"));
      if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
         inputDir = fc.getSelectedFile().getAbsolutePath();
         // Results go to an "output" folder inside the chosen input folder.
         outputDir = inputDir + File.separator + "output";
         // Old scan and group results are cleared before the new scan fills the lists; chosen
         // Spitalliste files are kept.
         clearData();
         scanInput();
      }
   }

   private void selectSpitallistenClick() {
      // The button toggles: with files chosen a click clears them, otherwise it opens a
      // multi-select chooser, and the button text names the next action.
      if (!slfiles.isEmpty()) {
         slfiles.clear();
         selectSpitallisten.setText(I18n.tr("BtnSelectSpitallisten"));
         refreshOutput();
      } else {
         JFileChooser fc = new JFileChooser();
         fc.setMultiSelectionEnabled(true);
         fc.setDialogTitle(I18n.tr("BtnSelectSpitallisten"));
         if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            for (File file : fc.getSelectedFiles())
               slfiles.add(file.getAbsolutePath());
            selectSpitallisten.setText(I18n.tr("BtnResetSpitallisten"));
            refreshOutput();
         }
      }
   }

   private void clearData() {
      // Resets scan and group results but keeps slfiles, the group counters and defVersionText.
      augmentfiles.clear();
      augmenttypes.clear();
      datafiles.clear();
      datatypes.clear();
      convertfiles.clear();
      converttypes.clear();
      sldefs.clear();
      infosTarifsystem = "";
      infosJahr = "";
      datafileCounts.clear();
      errors.clear();
      overview.clear();
   }

   // ---------------------------------------------------------------------------
   // SCAN-INPUT

   private void scanInput() {
      status.setText(I18n.tr("StatusScanFiles"));
      // Clears stale results and any earlier conversion panel; scanCompleted adds a new one if
      // conversions are still needed.
      resultsPanel.removeAll();
      resultsPanel.revalidate();
      resultsPanel.repaint();
      if (convPanel != null) {
         mainPanel.remove(convPanel);
         convPanel = null;
         mainPanel.revalidate();
         mainPanel.repaint();
      }
      // An empty overview makes refreshOutput list the scanned files instead of the last group
      // table.
      overview.clear();

      List<String> args = buildCliCommand("--analyze-input", inputDir);
      try {
         ProcessBuilder pb = new ProcessBuilder(args);
         // stderr is kept separate and drained by a reader that discards it, so the child cannot
         // block on a full error pipe.
         pb.redirectErrorStream(false);
         scanProcess = pb.start();
         Thread reader = startOutputReader(scanProcess, this::scanOutputReceived);
         startErrorReader(scanProcess);
         // The waiter thread reads the scanProcess field when it runs; scanCompleted is posted
         // only after the reader has finished posting lines.
         new Thread(() -> {
            try {
               scanProcess.waitFor();
               // The reader has posted every line before scanCompleted is posted behind them.
               reader.join();
            } catch (InterruptedException e) {
               // ignore
            }
            SwingUtilities.invokeLater(this::scanCompleted);
         }).start();
      } catch (Exception e) {
         // When the start throws, no completion is posted, so the status keeps the scanning text
         // and the group button keeps its previous state.
         scanProcess = null;
      }
   }

   private void scanOutputReceived(String line) {
      // Records look like "DATA|type|file": field 1 is the type and field 2 the path.
      String[] fields = line.split("\\|");
      if (fields.length > 0 && fields[0].equals("AUGMENT")) {
         augmentfiles.add(fields[2]);
         augmenttypes.add(fields[1]);
      } else if (fields.length > 0 && fields[0].equals("DATA")) {
         datafiles.add(fields[2]);
         datatypes.add(fields[1]);
      } else if (fields.length > 0 && fields[0].equals("DATA-CONVERT")) {
         convertfiles.add(fields[2]);
         converttypes.add(fields[1]);
      } else if (fields.length > 0 && fields[0].equals("INFOS")) {
         for (int i = 1; i < fields.length; ++i) {
            if (fields[i].equals("swissdrg")) // marker without key=value
               continue;
            String[] pair = fields[i].split("=", 2);
            if (pair.length != 2)
               continue;
            String key = pair[0], value = pair[1];
            // The first tarifsystem value is kept unless a later one is 1 or 2, which overrides
            // it. Example: 3 then 1 gives 1, 1 then 4 keeps 1, 3 then 5 keeps 3.
            if (key.equals("tarifsystem")) {
               if (infosTarifsystem.isEmpty())
                  infosTarifsystem = value;
               else if (value.equals("1") || value.equals("2")) // values 1 and 2 take precedence
                  infosTarifsystem = value;
            } else if (key.equals("austritt")) {
               // The first four characters are taken as the year and the latest year is kept; for
               // four-digit years string order equals numeric order, so "2025" beats "2024".
               String jahr = value.substring(0, 4);
               if (jahr.compareTo(infosJahr) > 0 || infosJahr.isEmpty())
                  infosJahr = jahr;
            }
         }
      }
      // Redraws after every line, recognised or not.
      refreshOutput();
   }

   private void scanCompleted() {
      scanProcess = null;
      // The conversion panel is shown even when there are no data files, so convertible input can
      // still be converted.
      if (!convertfiles.isEmpty())
         insertConversionPanel();
      if (datafiles.isEmpty()) {
         group.setEnabled(false);
         status.setText(I18n.tr("StatusNoDataFiles"));
         return;
      }
      // preliminary release derived from the INFOS tarifsystem + the input jahr
      String prefix = "A";
      String jahr = infosJahr;
      if (jahr.isEmpty())
         jahr = String.valueOf(Year.now().getValue());
      if (infosTarifsystem.equals("3") || infosTarifsystem.equals("4"))
         prefix = "R";
      else if (infosTarifsystem.equals("5") || infosTarifsystem.equals("6"))
         prefix = "P";
      String preliminary = prefix + "_" + jahr;
      // Selecting the area refills the release list first; setSelectedItem on this non-editable
      // combo leaves the selection on the newest release when the preliminary name is not in the
      // list.
      versorgungsbereich.setSelectedIndex(bereichToIndex(prefix));
      release.setSelectedItem(preliminary);
      status.setText(I18n.tr("StatusBereit"));
      group.setEnabled(true);
   }

   private void insertConversionPanel() {
      convPanel = new JPanel(new BorderLayout(0, 4));
      convPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
      JLabel msg = new JLabel(I18n.tr("MsgFilesNeedConversion"));
      msg.setFont(msg.getFont().deriveFont(Font.BOLD));
      convPanel.add(msg, BorderLayout.NORTH);
      JButton btn = new JButton(I18n.tr("BtnConvertFiles"));
      btn.addActionListener(e -> convertFiles());
      JPanel btnRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
      btnRow.add(btn);
      convPanel.add(btnRow, BorderLayout.CENTER);
      convPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, convPanel.getPreferredSize().height));
      // Index 0 puts the panel above the controls and above a license panel that is already shown.
      mainPanel.add(convPanel, 0);
      mainPanel.revalidate();
      mainPanel.repaint();
   }

   // ---------------------------------------------------------------------------
   // CONVERT-FILES

   private void convertFiles() {
      // The group and folder buttons are disabled during conversion; convertCompleted enables them
      // again.
      group.setEnabled(false);
      selectFiles.setEnabled(false);
      status.setText(I18n.tr("StatusConvertingFiles"));
      resultsPanel.removeAll();
      resultsPanel.revalidate();
      resultsPanel.repaint();
      if (convPanel != null) {
         mainPanel.remove(convPanel);
         convPanel = null;
         mainPanel.revalidate();
         mainPanel.repaint();
      }
      // The lists are cleared now, and the scan after the conversion fills them again.
      convertfiles.clear();
      converttypes.clear();

      List<String> args = buildCliCommand("--convert-files", inputDir, "--tech-output");
      try {
         ProcessBuilder pb = new ProcessBuilder(args);
         pb.redirectErrorStream(false);
         convertProcess = pb.start();
         Thread reader = startOutputReader(convertProcess, this::convertOutputReceived);
         startErrorReader(convertProcess);
         new Thread(() -> {
            try {
               convertProcess.waitFor();
               reader.join();
            } catch (InterruptedException e) {
               // ignore
            }
            SwingUtilities.invokeLater(this::convertCompleted);
         }).start();
      } catch (Exception e) {
         // When the start throws, convertCompleted is never posted, so the group and folder
         // buttons stay disabled.
         convertProcess = null;
      }
   }

   private void convertOutputReceived(String line) {
      // Only status text is updated: IMPORT-PROGRESS|kind|value for the five listed kinds,
      // WRITE-PROGRESS|value and ARCHIVE; other kinds and tags are ignored.
      String[] fields = line.split("\\|");
      if (fields.length > 0 && fields[0].equals("IMPORT-PROGRESS")) {
         if (fields[1].equals("admin"))
            status.setText(I18n.tr("StatusImportAdmin") + " " + fields[2]);
         else if (fields[1].equals("neu"))
            status.setText(I18n.tr("StatusImportNeu") + " " + fields[2]);
         else if (fields[1].equals("diag"))
            status.setText(I18n.tr("StatusImportDiag") + " " + fields[2]);
         else if (fields[1].equals("beh"))
            status.setText(I18n.tr("StatusImportBeh") + " " + fields[2]);
         else if (fields[1].equals("bew"))
            status.setText(I18n.tr("StatusImportBew") + " " + fields[2]);
      } else if (fields.length > 0 && fields[0].equals("WRITE-PROGRESS")) {
         status.setText(I18n.tr("StatusWriteFalldaten") + " " + fields[1]);
      } else if (fields.length > 0 && fields[0].equals("ARCHIVE")) {
         status.setText(I18n.tr("StatusArchiving"));
      }
   }

   private void convertCompleted() {
      convertProcess = null;
      // The group button is enabled again here, and scanCompleted then sets it once more from the
      // rescanned data.
      group.setEnabled(true);
      selectFiles.setEnabled(true);
      // rescan the converted files into emptied lists
      clearData();
      scanInput();
   }

   // ---------------------------------------------------------------------------
   // GROUP

   private void groupClick() {
      status.setText(I18n.tr("StatusGroupingStarted"));
      // All run state is reset before the first output line can arrive, so counters and lists
      // describe only this run.
      started = System.currentTimeMillis();
      elapsed = 0;
      overview.clear();
      datafileCounts.clear();
      numAugmentFiles = numDataFiles = totalCases = 0;
      errors.clear();
      sldefs.clear();
      defVersionText = "";
      cancelled = false;
      refreshOutput();
      // Only the folder and Spitalliste buttons are locked during the run; the option controls
      // stay editable but are read only here.
      groupRowLayout.show(groupRow, "cancel");
      selectFiles.setEnabled(false);
      selectSpitallisten.setEnabled(false);

      List<String> cli = new ArrayList<>();
      cli.add("--release");
      cli.add((String) release.getSelectedItem());
      cli.add("--cfg-dir");
      // The cfg folder next to baseDir, the same one collectReleases reads.
      cli.add(new File(new File(baseDir, ".."), "cfg").getPath());
      cli.add("--input");
      cli.add(inputDir);
      cli.add("--output-dir");
      cli.add(outputDir);
      // Each Spitalliste file is passed as its own --spitalliste pair, in the order chosen.
      for (String sl : slfiles) {
         cli.add("--spitalliste");
         cli.add(sl);
      }
      if (fmtExcel.isSelected()) {
         cli.add("--fmt");
         cli.add("excel");
      } else if (fmtCsv.isSelected()) {
         cli.add("--fmt");
         cli.add("csv");
      } else if (fmtJson.isSelected()) {
         cli.add("--fmt");
         cli.add("json");
      } else if (fmtXml.isSelected()) {
         cli.add("--fmt");
         cli.add("xml");
      } else if (fmtScm.isSelected()) {
         cli.add("--fmt");
         cli.add("scm");
      }
      // GafOhne adds nothing, GafErweitert is passed as "verbose".
      if (gafStandard.isSelected()) {
         cli.add("--gaf");
         cli.add("standard");
      } else if (gafErweitert.isSelected()) {
         cli.add("--gaf");
         cli.add("verbose");
      }
      int splitSel = split.getSelectedIndex();
      // Index 0 means no split rule and adds no flag; the bound guards against a combo larger than
      // the token table.
      if (splitSel > 0 && splitSel < SPLIT_TOKENS.length) {
         cli.add("--split");
         cli.add(SPLIT_TOKENS[splitSel]);
      }
      if (filterCasesSl.isSelected())
         cli.add("--filter-cases-sl");
      String ovr = wohnkantonOverride.getText().trim();
      if (!ovr.isEmpty()) {
         cli.add("--wohnkanton-override");
         cli.add(ovr);
      }
      cli.add("--lang");
      // The CLI receives the same language as the GUI, so its messages match the labels.
      cli.add(I18n.language());
      cli.add("--tech-output");

      // Prepends the Java launcher and the CLI jar to the built arguments.
      List<String> command = buildCliCommand(cli.toArray(new String[0]));
      try {
         ProcessBuilder pb = new ProcessBuilder(command);
         pb.redirectErrorStream(false);
         groupProcess = pb.start();
         Thread reader = startOutputReader(groupProcess, this::groupOutputReceived);
         // Unlike the scan and convert passes, stderr lines are kept here and collected as errors.
         Thread errorReader = startErrorReader(groupProcess, this::groupErrorReceived);
         new Thread(() -> {
            try {
               groupProcess.waitFor();
               // The last lines (total, overview, data-end, errors) are handled before groupCompleted.
               reader.join();
               errorReader.join();
            } catch (InterruptedException e) {
               // ignore
            }
            SwingUtilities.invokeLater(this::groupCompleted);
         }).start();
      } catch (Exception e) {
         groupProcess = null;
         // A run that cannot start, e.g. with no release for the area, ends as cancelled, with the
         // reason among the errors.
         errors.add(e.toString());
         refreshOutput();
         cancelled = true;
         // Called directly on the event thread, because no waiter thread was started.
         groupCompleted();
      }
   }

   private void groupOutputReceived(String line) {
      // Elapsed time is refreshed on every line, whatever its tag.
      elapsed = System.currentTimeMillis() - started;
      String[] field = line.split("\\|");
      // split drops trailing empty fields, so a line made only of "|" gives length 0, while an
      // empty line gives one empty field and falls to default.
      if (field.length == 0)
         return;
      switch (field[0]) {
         case "AUGMENT-BEGIN":
            // Layout is TAG|file|type|index|count; the BEGIN records only update the status text,
            // and the END records also count files and redraw.
            currentFilename = field[1];
            currentFiletype = field[2];
            currentFile = Integer.parseInt(field[3]);
            currentTotalFiles = Integer.parseInt(field[4]);
            status.setText(I18n.tr("StatusAugmentFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                  + currentFilename + "  (" + currentFiletype + "). " + I18n.tr("WordTimeColon") + " "
                  + formatElapsed(elapsed));
            break;
         case "AUGMENT-END":
            currentFilename = field[1];
            currentFiletype = field[2];
            currentFile = Integer.parseInt(field[3]);
            currentTotalFiles = Integer.parseInt(field[4]);
            status.setText(currentFile + " / " + currentTotalFiles + ": " + currentFilename + "  (" + currentFiletype
                  + "). " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
            ++numAugmentFiles;
            refreshOutput();
            break;
         case "DATA-BEGIN":
            currentFilename = field[1];
            currentFiletype = field[2];
            currentFile = Integer.parseInt(field[3]);
            currentTotalFiles = Integer.parseInt(field[4]);
            status.setText(I18n.tr("StatusDataFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                  + currentFilename + "  (" + currentFiletype + "). " + I18n.tr("WordTimeColon") + " "
                  + formatElapsed(elapsed));
            break;
         case "PROGRESS":
            // PROGRESS|file|cases|total cases keeps the file index and type from the last
            // DATA-BEGIN.
            currentFilename = field[1];
            currentCount = Integer.parseInt(field[2]);
            currentTotalCount = Integer.parseInt(field[3]);
            status.setText(I18n.tr("StatusDataFile") + " " + currentFile + " / " + currentTotalFiles + ": "
                  + currentFilename + "  (" + currentFiletype + ")  " + currentCount + I18n.tr("WordCasesShort")
                  + " " + currentTotalCount + I18n.tr("WordCasesGesamt") + " " + I18n.tr("WordTimeColon") + " "
                  + formatElapsed(elapsed));
            break;
         case "DATA-END":
            currentFilename = field[1];
            currentFiletype = field[2];
            currentFile = Integer.parseInt(field[3]);
            currentTotalFiles = Integer.parseInt(field[4]);
            currentCount = Integer.parseInt(field[5]);
            currentTotalCount = Integer.parseInt(field[6]);
            status.setText(currentFile + " / " + currentTotalFiles + ": " + currentFilename + "  (" + currentFiletype
                  + ")  " + currentCount + I18n.tr("WordCasesShort") + " " + currentTotalCount + I18n.tr("WordCasesGesamt")
                  + " " + I18n.tr("WordTimeColon") + " " + formatElapsed(elapsed));
            // Stores the file's case count for the data file listing; a repeated name overwrites
            // the earlier count.
            datafileCounts.put(currentFilename, currentCount);
            ++numDataFiles;
            refreshOutput();
            break;
         case "SPITALLISTE":
            sldefs.add(field[1]);
            refreshOutput();
            break;
         case "OVERVIEW":
            // Stored as "splg|total|groupable" after parsing the numbers, so "X|0012|5" is stored
            // as "X|12|5"; nothing is redrawn until OVERVIEW-END.
            overview.add(field[1] + "|" + Integer.parseInt(field[2]) + "|" + Integer.parseInt(field[3]));
            break;
         case "OVERVIEW-END":
            refreshOutput();
            break;
         case "TOTAL":
            // Read only by the summary in groupCompleted.
            totalCases = Integer.parseInt(field[1]);
            break;
         case "ERROR":
            errors.add(field[1]);
            refreshOutput();
            break;
         case "DEF-VERSION":
            defVersionText = field[1];
            refreshOutput();
            break;
         // Known tags that the window does not use.
         case "RELEASE":
         case "LICENSE":
         default:
            break;
      }
   }

   private void groupErrorReceived(String line) {
      // every stderr line of the CLI is collected as an error
      errors.add(line);
   }

   private void cancelClick() {
      if (groupProcess != null && groupProcess.isAlive()) {
         // The flag is set before the kill, so groupCompleted, which runs after the output streams
         // close and the readers end, takes the cancelled path.
         cancelled = true;
         groupProcess.destroyForcibly();
         status.setText(I18n.tr("StatusCancelling"));
      }
   }

   private void groupCompleted() {
      // A cancelled run restores the controls without a redraw, so the results panel keeps what
      // was shown last.
      groupProcess = null;
      if (cancelled) {
         groupRowLayout.show(groupRow, "group");
         selectFiles.setEnabled(true);
         selectSpitallisten.setEnabled(true);
         status.setText(I18n.tr("StatusGroupingCancelled"));
         return;
      }
      // The exit code is not read; any run that ends without cancel is reported as finished, with
      // the collected errors listed by refreshOutput.
      elapsed = System.currentTimeMillis() - started;
      String msg = I18n.tr("StatusGroupingFinished") + " ";
      // Example: 1 case in 2 data files with no augment files gives the singular case text, "2"
      // with the plural file text, and the time.
      if (totalCases == 1)
         msg += I18n.tr("WordTotal") + " " + totalCases + I18n.tr("WordCaseSingularIn") + " ";
      else
         msg += I18n.tr("WordTotal") + " " + totalCases + I18n.tr("WordCasePluralIn") + " ";
      if (numDataFiles == 1)
         msg += numDataFiles + I18n.tr("WordDataFileSingular");
      else
         msg += numDataFiles + I18n.tr("WordDataFilePlural");
      if (numAugmentFiles > 0) {
         if (numAugmentFiles == 1)
            msg += I18n.tr("WordAndOneAugmentFile");
         else
            msg += I18n.tr("WordAnd") + " " + numAugmentFiles + I18n.tr("WordAndAugmentFiles");
      }
      status.setText(msg + I18n.tr("WordTimeLabel") + " " + formatElapsed(elapsed));
      refreshOutput();
      groupRowLayout.show(groupRow, "group");
      selectFiles.setEnabled(true);
      selectSpitallisten.setEnabled(true);
   }

   private String formatElapsed(long millis) {
      // Below 90 s the result is whole seconds, whole minutes are shown without decimals, and the
      // rest get one decimal. Example: 45000 gives "45s", 120000 gives "2min", 150000 gives
      // "2.5min". String.format uses the default locale, so the decimal mark may be a comma.
      long seconds = millis / 1000;
      if (seconds < 90)
         return seconds + "s";
      else if (seconds % 60 == 0)
         return (seconds / 60) + "min";
      else
         return String.format("%.1fmin", seconds / 60.0);
   }

   // ---------------------------------------------------------------------------
   // results area

   private void refreshOutput() {
      // Rebuilt from scratch on each call; column 0 holds names, columns 1 and 2 hold types or
      // numbers, column 3 is the filler, and headers span all four.
      resultsPanel.removeAll();
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.anchor = GridBagConstraints.NORTHWEST;
      gbc.fill = GridBagConstraints.NONE;
      // Grid row counter, increased after each row so the sections stack in the order below.
      int line = 0;

      if (inputDir != null) {
         JLabel dirLabel = new JLabel(inputDir);
         dirLabel.setFont(dirLabel.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(0, 0, 5, 0);
         resultsPanel.add(dirLabel, gbc);
         gbc.gridwidth = 1;
         ++line;
      }

      // After grouping the overview table replaces the file listings; the Spitalliste, definition
      // and error sections below follow in either case.
      if (!overview.isEmpty()) {
         JLabel header = new JLabel(I18n.tr("LblSplgOverview"));
         header.setFont(header.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(0, 0, 10, 0);
         resultsPanel.add(header, gbc);
         gbc.gridwidth = 1;
         ++line;
         gbc.insets = new Insets(0, 0, 0, 0);
         gbc.gridx = 0;
         gbc.gridy = line;
         resultsPanel.add(new JLabel("SPLG"), gbc);
         gbc.gridx = 1;
         gbc.insets = new Insets(0, 10, 0, 0);
         // Numeric columns are anchored to the right so the numbers line up; the anchor is set
         // back afterwards, because gbc is shared by all later cells.
         gbc.anchor = GridBagConstraints.NORTHEAST;
         resultsPanel.add(new JLabel(I18n.tr("LblColTotal")), gbc);
         gbc.gridx = 2;
         resultsPanel.add(new JLabel(I18n.tr("LblColGroupable")), gbc);
         gbc.anchor = GridBagConstraints.NORTHWEST;
         ++line;
         for (String entry : overview) {
            String[] cols = entry.split("\\|");
            gbc.gridx = 0;
            gbc.gridy = line;
            gbc.insets = new Insets(0, 0, 0, 0);
            resultsPanel.add(new JLabel(cols[0]), gbc);
            gbc.gridx = 1;
            gbc.insets = new Insets(0, 10, 0, 0);
            gbc.anchor = GridBagConstraints.NORTHEAST;
            resultsPanel.add(new JLabel(cols[1]), gbc);
            gbc.gridx = 2;
            resultsPanel.add(new JLabel(cols[2]), gbc);
            gbc.anchor = GridBagConstraints.NORTHWEST;
            ++line;
         }
      } else {
         if (!augmentfiles.isEmpty()) {
            JLabel header = new JLabel(I18n.tr("LblAugmentFiles"));
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            gbc.gridx = 0;
            gbc.gridy = line;
            gbc.gridwidth = 4;
            gbc.insets = new Insets(15, 0, 5, 0);
            resultsPanel.add(header, gbc);
            gbc.gridwidth = 1;
            ++line;
            for (int i = 0; i < augmentfiles.size(); ++i) {
               gbc.gridx = 0;
               gbc.gridy = line;
               gbc.insets = new Insets(0, 0, 0, 0);
               resultsPanel.add(new JLabel(augmentfiles.get(i)), gbc);
               gbc.gridx = 1;
               gbc.insets = new Insets(0, 10, 0, 0);
               resultsPanel.add(new JLabel(augmenttypes.get(i)), gbc);
               ++line;
            }
         }
         if (!datafiles.isEmpty()) {
            JLabel header = new JLabel(I18n.tr("LblDataFiles"));
            header.setFont(header.getFont().deriveFont(Font.BOLD));
            gbc.gridx = 0;
            gbc.gridy = line;
            gbc.gridwidth = 4;
            gbc.insets = new Insets(15, 0, 5, 0);
            resultsPanel.add(header, gbc);
            gbc.gridwidth = 1;
            ++line;
            for (int i = 0; i < datafiles.size(); ++i) {
               gbc.gridx = 0;
               gbc.gridy = line;
               gbc.insets = new Insets(0, 0, 0, 0);
               resultsPanel.add(new JLabel(datafiles.get(i)), gbc);
               gbc.gridx = 1;
               gbc.insets = new Insets(0, 10, 0, 0);
               resultsPanel.add(new JLabel(datatypes.get(i)), gbc);
               // A case count appears only after DATA-END has reported this exact file name.
               if (datafileCounts.containsKey(datafiles.get(i))) {
                  int count = datafileCounts.get(datafiles.get(i));
                  String text = count == 1
                        ? count + I18n.tr("WordCaseSingular")
                        : count + I18n.tr("WordCasePlural");
                  gbc.gridx = 2;
                  gbc.anchor = GridBagConstraints.NORTHEAST;
                  resultsPanel.add(new JLabel(text), gbc);
                  gbc.anchor = GridBagConstraints.NORTHWEST;
               }
               ++line;
            }
         }
      }

      // Spitallisten
      if (!slfiles.isEmpty()) {
         JLabel header = new JLabel(I18n.tr("LblSlFiles"));
         header.setFont(header.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(15, 0, 5, 0);
         resultsPanel.add(header, gbc);
         gbc.gridwidth = 1;
         ++line;
         for (String sl : slfiles) {
            gbc.gridx = 0;
            gbc.gridy = line;
            gbc.insets = new Insets(0, 0, 0, 0);
            // Only the file name is shown, while the full path is what goes to the CLI.
            resultsPanel.add(new JLabel(new File(sl).getName()), gbc);
            ++line;
         }
      }

      // definition version
      if (!defVersionText.isEmpty()) {
         JLabel header = new JLabel(I18n.tr("LblSplgDefinition"));
         header.setFont(header.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(15, 0, 5, 0);
         resultsPanel.add(header, gbc);
         gbc.gridwidth = 1;
         ++line;
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.insets = new Insets(0, 0, 0, 0);
         resultsPanel.add(new JLabel(defVersionText), gbc);
         ++line;
      }

      // Spitalliste definitions reported by the CLI
      if (!sldefs.isEmpty()) {
         JLabel header = new JLabel(I18n.tr("LblSlDefs"));
         header.setFont(header.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(15, 0, 5, 0);
         resultsPanel.add(header, gbc);
         gbc.gridwidth = 1;
         ++line;
         for (String sl : sldefs) {
            gbc.gridx = 0;
            gbc.gridy = line;
            gbc.insets = new Insets(0, 0, 0, 0);
            resultsPanel.add(new JLabel(new File(sl).getName()), gbc);
            ++line;
         }
      }

      // errors
      if (!errors.isEmpty()) {
         JLabel header = new JLabel(I18n.tr("LblErrors"));
         header.setFont(header.getFont().deriveFont(Font.BOLD));
         gbc.gridx = 0;
         gbc.gridy = line;
         gbc.gridwidth = 4;
         gbc.insets = new Insets(15, 0, 5, 0);
         resultsPanel.add(header, gbc);
         gbc.gridwidth = 1;
         ++line;
         for (String error : errors) {
            gbc.gridx = 0;
            gbc.gridy = line;
            // Error text spans all four columns, so a long message does not widen the name column.
            gbc.gridwidth = 4;
            gbc.insets = new Insets(0, 0, 0, 0);
            resultsPanel.add(new JLabel(error), gbc);
            gbc.gridwidth = 1;
            ++line;
         }
      }

      // a filler cell takes the remaining space, so the rows keep their natural height
      gbc.gridx = 3;
      gbc.gridy = line;
      gbc.gridwidth = 1;
      gbc.weighty = 1;
      gbc.weightx = 1;
      gbc.fill = GridBagConstraints.BOTH;
      // With weights of 1 and BOTH fill, this empty cell takes all extra space and keeps the
      // content in the top-left corner.
      resultsPanel.add(new JLabel(), gbc);

      // Needed because components were replaced after the panel was laid out.
      resultsPanel.revalidate();
      resultsPanel.repaint();
   }

   // ---------------------------------------------------------------------------
   // CLI plumbing

   private List<String> buildCliCommand(String... args) {
      // Example: ("--analyze-input", "/d") gives [<java.home>/bin/java, -jar,
      // <baseDir>/splg-grouper-cli.jar, --analyze-input, /d].
      List<String> cmd = new ArrayList<>();
      cmd.add(getJavaExecutable());
      cmd.add("-jar");
      cmd.add(baseDir + File.separator + "splg-grouper-cli.jar");
      Collections.addAll(cmd, args);
      return cmd;
   }

   private String getJavaExecutable() {
      // Uses the JVM installation running the GUI, so the CLI runs on the same Java; "java" is
      // left to the PATH lookup when the property is missing.
      String java = System.getProperty("java.home");
      if (java != null)
         return java + File.separator + "bin" + File.separator + "java";
      return "java"; // fall back to java in the PATH
   }

   private Thread startOutputReader(Process process, LineHandler handler) {
      // Each line is posted on its own to the event thread, so handlers touch Swing and the shared
      // lists without locking; the thread is returned so that the waiter can join it.
      Thread thread = new Thread(() -> {
         try (BufferedReader reader = new BufferedReader(
               new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
            String text;
            while ((text = reader.readLine()) != null) {
               final String line = text;
               // The copy in line is needed because text changes on each loop pass and a lambda
               // can capture only effectively final variables.
               SwingUtilities.invokeLater(() -> handler.handle(line));
            }
         } catch (IOException e) {
            // ignore
         }
      });
      thread.start();
      return thread;
   }

   private void startErrorReader(Process process) {
      // Drains stderr and discards it.
      startErrorReader(process, null);
   }

   private Thread startErrorReader(Process process, LineHandler handler) {
      Thread thread = new Thread(() -> {
         try (BufferedReader reader = new BufferedReader(
               new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8))) {
            String text;
            while ((text = reader.readLine()) != null) {
               final String line = text;
               // With a null handler the lines are read and dropped, which still keeps the pipe
               // from filling.
               if (handler != null)
                  SwingUtilities.invokeLater(() -> handler.handle(line));
            }
         } catch (IOException e) {
            // ignore
         }
      });
      thread.start();
      return thread;
   }

   @FunctionalInterface
   interface LineHandler {
      void handle(String line);
   }

   // ---------------------------------------------------------------------------

   public static void main(String[] args) {
      // The language must be set before the window is built, because the constructor reads every
      // label through I18n.tr.
      I18n.init(resolveLanguage(args));
      try {
         UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
         // default look and feel is fine
      }
      // The window is created and shown on the event thread, after the look and feel has been set.
      SwingUtilities.invokeLater(() -> new SplgGrouperGui().setVisible(true));
   }

   /** Pick the GUI language: --lang wins, otherwise the system locale, otherwise German. */
   private static String resolveLanguage(String[] args) {
      // The loop stops before the last argument, so a trailing "--lang" is ignored; an unsupported
      // value keeps the search going, and otherwise the system locale decides. Example: "--lang
      // en" on a system set to French gives "fr".
      for (int i = 0; i < args.length - 1; ++i) {
         if (args[i].equals("--lang")) {
            String lang = args[i + 1];
            if (lang.equals("de") || lang.equals("fr") || lang.equals("it"))
               return lang;
         }
      }
      String sys = Locale.getDefault().getLanguage();
      if (sys.equals("fr") || sys.equals("it"))
         return sys;
      return "de";
   }
}
