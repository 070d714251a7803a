/*
 * Loads a license from a UTF-8 text file and checks it against a code recomputed from its fields.
 * The constructor parses the file into fields. isValid then compares the stored code with one
 * built by XOR-masking the concatenated fields with a fixed key and hashing the result with SHA-1.
 * Any read or parse failure leaves the code empty, so the license counts as invalid.
 */
package gui;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

public class GrouperLicense {

  /**
   * Repeating mask XORed byte by byte over the field data before hashing.
   */
  private static final byte[] KEY = "SPLG Grouper Version {0}".getBytes(StandardCharsets.UTF_8);
  private static final DateTimeFormatter DATE_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

  private String licensee = "";
  private int version;
  private GrouperLicenseType type;
  private LocalDateTime created;
  private List<GrouperLicenseModule> modules = new ArrayList<GrouperLicenseModule>();
  private String licensecode = "";

  public GrouperLicense( String fileName) {
    try (BufferedReader reader = new BufferedReader( new InputStreamReader( new FileInputStream( fileName ), StandardCharsets.UTF_8))) {
      read(reader);
    } catch (Exception e) {
      // An empty code is what isValid rejects first, so a missing or unreadable file never reaches
      // the other checks.
      licensecode = "";
    }
  }

  private void read( BufferedReader reader) {
    try {
      List<String> lines = new ArrayList<String>();
      for (String line = reader.readLine(); line != null; line = reader.readLine()) {
        line = line.trim();
        if (!line.isEmpty()) {
          lines.add( line);
        }
      }
      // The first four non-blank lines are licensee, "version type", creation timestamp and code;
      // any later lines name modules.
      if (lines.size() < 4) {
        licensecode = "";
        return;
      }
      licensee = lines.get(0);
      // For "5 Kantonslizenz" this gives version 5 and type Kantonslizenz; without a space indexOf
      // returns -1, substring throws, and the code is cleared.
      int i1 = lines.get(1).indexOf(' ');
      version = Integer.parseInt(lines.get(1).substring(0, i1));
      type = GrouperLicenseType.valueOf(lines.get(1).substring(i1+1).trim());
      created = LocalDateTime.parse(lines.get(2), DATE_FMT);
      licensecode = lines.get(3);
      for (int i = 4; i < lines.size(); i++) {
        String line = lines.get(i);
        // The "Modules:" header is skipped; an unknown module name throws and invalidates the
        // whole license.
        if (!line.equals("Modules:")) {
          modules.add( GrouperLicenseModule.valueOf(line));
        }
      }
    } catch (Exception e) {
      licensecode = "";
    }
  }

  public boolean isValid(int version) {
    if (licensecode.isEmpty()) {
      return false;
    } else if (!licensecode.equals( calculateLicensecode())) {
      return false;
    } else if (type == GrouperLicenseType.Entwicklerlizenz &&
               LocalDateTime.now().isAfter(created.plusMonths(3).plusDays(1))) {
      return false;
    }
    // A license covers the requested version and every lower one.
    return version <= this.version;
  }

  public String getLicensecode() {
    return licensecode;
  }

  public int getVersion() {
    return version;
  }

  private String calculateLicensecode() {
    StringBuilder sb = new StringBuilder();
    sb.append(licensee);
    sb.append(version);
    sb.append(type);
    sb.append(created.format(DATE_FMT));
    for (GrouperLicenseModule module : modules) {
      sb.append(module);
    }
    byte[] data = sb.toString().getBytes(StandardCharsets.UTF_8);
    for (int data_i = 0, key_i = 0; data_i < data.length; data_i++, key_i++) {
      if (key_i >= KEY.length) {
        key_i = 0;
      }
      data[data_i] ^= KEY[key_i];
    }
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-1");
      byte[] digest = md.digest(data);
      sb = new StringBuilder();
      for (int i = 0; i < digest.length; i++) {
        // The 20-byte SHA-1 digest becomes 10 groups of four hex digits joined by hyphens.
        if (i > 0 && i % 2 == 0) {
          sb.append("-");
        }
        sb.append(String.format("%02x", digest[i]));
      }
      return sb.toString();
    } catch (Exception e) {
    }
    // Reached only if SHA-1 is unavailable; an empty result never matches a non-empty stored code.
    return "";
  }

}
