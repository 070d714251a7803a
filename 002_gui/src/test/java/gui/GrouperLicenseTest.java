/*
 * Checks that GrouperLicense, built from a license file path, gives an empty code for files that
 * are too short or malformed, and rejects a complete file whose code does not validate, for any
 * version passed to isValid.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GrouperLicenseTest {

	@TempDir
	Path dir;

	/**
	 * Each call overwrites the same license.txt in the temporary folder, so every license read
	 * only sees the text just written.
	 */
	GrouperLicense license(String text) throws Exception {
		Path file = dir.resolve("license.txt");
		Files.writeString(file, text);
		return new GrouperLicense(file.toString());
	}

	@Test
	void shortOrMalformedFileHasNoCode() throws Exception {
		assertEquals("", license("Spital X\n2026 Kantonslizenz\n2026-01-01 00:00:00\n").getLicensecode());
		assertEquals("", license("Spital X\n2026 Kantonslizenz\nnot a date\n00-11\n").getLicensecode());
		assertFalse(license("Spital X\n2026 Kantonslizenz\n2026-01-01 00:00:00\n").isValid(0));
	}

	@Test
	void tamperedFileIsInvalid() throws Exception {
		// The version is read from the leading number of the second line, even though isValid
		// still fails.
		GrouperLicense lic = license("Spital X\n2026 Kantonslizenz\n2026-01-01 00:00:00\n0011-2233-4455-6677-8899-aabb-ccdd-eeff-0011-2233\nModules:\nGrouper_Akutsomatik\n");
		assertEquals(2026, lic.getVersion());
		assertFalse(lic.isValid(2026));
		assertFalse(lic.isValid(0));
	}
}
