/*
 * Builds annual licenses for tests and writes them to disk as XML through XMLWriter.
 */
package beldetia.license;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.LocalDate;
import java.util.List;

/**
 * Licenses for tests. They carry no valid signature: no test can sign one.
 */
final class TestLicenses {

    private TestLicenses() {
    }

    /**
     * Returns the builder so callers can change fields before build. Both expiration dates are the
     * given date in ISO text.
     */
    static License.LicenseBuilder annual(String software, LocalDate expiration) {
        return License.builder()
                .setSoftware(software)
                .setLicenseTerm(License.LICENSE_TERM_ANNUAL)
                .setLicensee("Test Licensee")
                .setLicensedUnitCount(License.DEFAULT_LICENSED_UNIT_COUNT)
                .setExpirationDate(expiration.toString())
                .setSupportExpirationDate(expiration.toString())
                .setSignature("bm90IGEgc2lnbmF0dXJl");
    }

    static License annual(String software) {
        // One year after today, so the license is unexpired whenever the test runs.
        return annual(software, LocalDate.now().plusYears(1)).build();
    }

    static File write(File file, License... licenses) throws Exception {
        // Creates missing parent directories. getParentFile is null for a bare name, so the file
        // must have a parent path.
        file.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(file)) {
            new XMLWriter().writeXML(List.of(licenses), os);
        }
        return file;
    }

    static void delete(File file) throws IOException {
        // No error when the file is already absent.
        java.nio.file.Files.deleteIfExists(file.toPath());
    }
}
