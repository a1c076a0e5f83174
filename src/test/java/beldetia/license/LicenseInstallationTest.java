/*
 * Installs licenses into a license file in a temporary folder and reads that file back with
 * XMLReader to see what was kept. The installer is pointed at an environment variable and a system
 * property that are normally unset; one test sets a property to get a warning. The tests check
 * that one license per software and edition survives, with the later expiring one kept, and that
 * URL sources drop licenses not allowed on servers.
 */
package beldetia.license;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

class LicenseInstallationTest {

    @TempDir
    Path dir;

    /**
     * Parses the target file as it is on disk after an install.
     */
    private List<License> installed(File target) throws Exception {
        try (FileInputStream is = new FileInputStream(target)) {
            return new XMLReader().readXML(is);
        }
    }

    /**
     * Each call builds a new installer aimed at the given target, so repeated installs in one test
     * share only the file.
     */
    private LicenseInstallation.Installer installer(File target) {
        return LicenseInstallation.installer()
                .licenseFileLocation(target.getPath())
                .environmentVariable("BELDETIA_TEST_UNSET_VARIABLE")
                .systemProperty("beldetia.test.unset.property")
                .logger(Logger.getLogger("cxl.license.install"));
    }

    @Test
    void keepsTheNewestLicensePerSoftwareAndEdition() throws Exception {
        File target = dir.resolve("license.cxl").toFile();
        License older = TestLicenses.annual("Screen", LocalDate.now().plusMonths(2)).build();
        License newer = TestLicenses.annual("Screen", LocalDate.now().plusMonths(8)).build();
        // The same software with two editions counts as two licenses, so three are kept: one
        // Screen and both Reactor editions.
        License professional = TestLicenses.annual("Reactor", LocalDate.now().plusMonths(2)).setRestriction(License.BSPE_RESTRICTION, License.PROFESSIONAL).build();
        License basic = TestLicenses.annual("Reactor", LocalDate.now().plusMonths(3)).setRestriction(License.BSPE_RESTRICTION, License.BASIC).build();
        File source = TestLicenses.write(dir.resolve("source.cxl").toFile(), older, professional, basic);

        LicenseInstallation installation = installer(target).install(source.getPath());
        assertEquals("", installation.getWarningMessage());
        assertEquals(3, installation.getInstalledLicenses().size());
        // Installing the same file again adds no duplicates.
        installer(target).install(source.getPath());
        assertEquals(3, installed(target).size(), "installing twice leaves one copy");

        // The newer Screen license expires six months after the older one and replaces it in the
        // file.
        installer(target).install(TestLicenses.write(dir.resolve("newer.cxl").toFile(), newer).getPath());
        List<License> licenses = installed(target);
        assertTrue(licenses.containsAll(List.of(newer, professional, basic)));
        assertFalse(licenses.contains(older));
    }

    @Test
    void urlSourcesDropServerUseNotAllowedAndWarningsAreGiven() throws Exception {
        File target = dir.resolve("license.cxl").toFile();
        License notAllowed = TestLicenses.annual("Screen", LocalDate.now().plusMonths(2)).setRestriction(License.SERVER_USE, License.SERVER_USE_NOT_ALLOWED).build();
        License allowed = TestLicenses.annual("Reactor", LocalDate.now().plusMonths(2)).setRestriction(License.SERVER_USE, License.SERVER_USE_ALLOWED).build();
        File source = TestLicenses.write(dir.resolve("source.cxl").toFile(), notAllowed, allowed);

        System.setProperty("beldetia.test.set.property", "x");
        try {
            // A file URI counts as a URL source, so the license with server use not allowed is
            // dropped. With the property set, the warning mentions the beldetia.license.url Java
            // system property.
            LicenseInstallation installation = installer(target).systemProperty("beldetia.test.set.property").install(source.toURI().toString());
            assertEquals(List.of(allowed), List.copyOf(installation.getInstalledLicenses()));
            assertTrue(installation.getWarningMessage().contains("in the Java system property \"beldetia.license.url\""));
        } finally {
            System.clearProperty("beldetia.test.set.property");
        }
        assertEquals(List.of(allowed), installed(target));

        // A missing path gives a warning that starts with the open-failure text instead of an
        // exception.
        LicenseInstallation missing = installer(target).install(dir.resolve("missing.cxl").toString());
        assertTrue(missing.getWarningMessage().startsWith("Can't open license file on path: "));
    }
}
