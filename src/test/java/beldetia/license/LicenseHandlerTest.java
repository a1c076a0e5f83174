/*
 * Exercises the LicenseHandler and LicenseReader singletons while no signed license is written, so
 * most assertions expect that only the built-in always granted license grants access. Tests change
 * shared state: system properties, the global environment, software information and logger
 * handlers. The @AfterEach hook or a finally block restores that state, which keeps the tests
 * independent of their order. They cover refusal messages, signature checks on given files, the
 * places refresh reads, internal and environment grants, LicenseThread call stacks, product lists,
 * editions, software information and the licence file log.
 */
package beldetia.license;

import com.beldetia.common.annotations.RemovalDate;

import java.io.File;
import java.time.LocalDate;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseHandlerTest {

    private final LicenseHandler handler = LicenseHandler.getInstance();
    private final LicenseReader reader = LicenseReader.getInstance();

    /**
     * Runs after each test. It clears the license URL property and any global environment, then
     * rereads licenses so that the next test starts from the default places.
     */
    @AfterEach
    void restore() {
        System.clearProperty(LicenseReader.LICENSE_URL_PROPERTY);
        handler.setGlobalLicenseEnvironment(null);
        handler.refresh();
    }

    @Test
    void checkGrantsOnlyTheBuiltInLicenseAndNamesProductAndSources() {
        assertTrue(LicenseManager.isLicensed(License.ALWAYS_GRANTED_SOFTWARE));
        assertFalse(LicenseManager.isLicensed(LicenseManager.MARVIN_BEANS));
        // The built-in product is granted with an empty environment and this class as the caller.
        assertTrue(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE, "", getClass()));

        // The refusal message names the product on its own line and lists the paths read, which
        // include the default license file.
        LicenseException e = assertThrows(LicenseException.class, () -> handler.checkLicense(LicenseManager.MARVIN_BEANS));
        assertTrue(e.getMessage().contains("Product name: Marvin Beans\n"), e.getMessage());
        assertTrue(e.getMessage().contains("Licenses are read from: " + handler.getFullLicensePath()), e.getMessage());
        assertTrue(handler.getFullLicensePath().contains(reader.getDefaultLicenseFile().getPath()));

        // With an environment, the message adds it in parentheses, and the product shown for
        // Reactor is Reactor Professional.
        e = assertThrows(LicenseException.class, () -> handler.checkLicense("Reactor", "JChem Cartridge"));
        assertTrue(e.getMessage().contains("Product name: Reactor Professional (environment: JChem Cartridge)"), e.getMessage());

        // Nothing is reported for the built-in license, and initAndGetLicenses with null arguments
        // returns an empty result.
        assertEquals("", handler.report());
        assertEquals("", handler.report(License.ALWAYS_GRANTED_SOFTWARE, null, true));
        assertTrue(handler.initAndGetLicenses(null, null).isEmpty());
    }

    @Test
    void givenLicenseWithoutValidSignatureIsRefused() throws Exception {
        // A file written by TestLicenses carries no valid signature, so setLicenseFile refuses it
        // and names the path. Missing files, text that is not XML and an empty root element are
        // refused the same way.
        File file = TestLicenses.write(new File("target/unsigned.cxl"), TestLicenses.annual(LicenseManager.MARVIN_BEANS));
        LicenseProcessingException e = assertThrows(LicenseProcessingException.class, () -> LicenseManager.setLicenseFile(file.getPath()));
        assertTrue(e.getMessage().contains(file.getPath()), e.getMessage());
        assertThrows(LicenseProcessingException.class, () -> LicenseManager.setLicenseFile("target/missing.cxl"));
        assertThrows(LicenseProcessingException.class, () -> LicenseManager.setLicense("not a license"));
        assertThrows(LicenseProcessingException.class, () -> LicenseManager.setLicense("<" + License.ROOT + "/>"));

        // A refused file is not added to the read paths and grants nothing.
        assertFalse(handler.getFullLicensePath().contains(file.getPath()));
        assertFalse(LicenseManager.isLicensed(LicenseManager.MARVIN_BEANS));
    }

    @Test
    void refreshReadsTheDefaultPlaces() throws Exception {
        // With no file in the default places, refresh leaves the file-not-found problem message.
        LicenseManager.refresh();
        assertTrue(LicenseExceptionHandler.getInstance().getProblemMessage().startsWith(LicenseExceptionHandler.LICENSE_FILE_NOT_FOUND));

        File inFolder = TestLicenses.write(new File(reader.getDefaultLicensesFolder(), "extra.cxl"), TestLicenses.annual(LicenseManager.JCHEM));
        File byProperty = TestLicenses.write(new File("target/by-property.cxl"), TestLicenses.annual(LicenseManager.JCHEM));
        try {
            // The property holds paths separated by semicolons; the missing one is still listed
            // among the paths read.
            System.setProperty(LicenseReader.LICENSE_URL_PROPERTY, byProperty.getPath() + ";target/missing.cxl");
            LicenseManager.refresh();
            String paths = handler.getFullLicensePath();
            assertTrue(paths.contains(inFolder.getPath()) && paths.contains(byProperty.getPath()) && paths.contains("target/missing.cxl"), paths);
            assertEquals(inFolder.getPath(), handler.getLastLicensePath());
            // Files that were found but carry no valid signature turn the message into the general
            // license problem and still grant nothing.
            assertEquals(LicenseExceptionHandler.LICENSE_PROBLEM, LicenseExceptionHandler.getInstance().getProblemMessage());
            assertFalse(LicenseManager.isLicensed(LicenseManager.JCHEM));
        } finally {
            // The file in the default folder is removed so that later refreshes do not find it;
            // the property itself is cleared by restore.
            TestLicenses.delete(inFolder);
        }
    }

    @Test
    void builtInAndEnvironmentGrants() throws Exception {
        assertTrue(handler.getImplicatedLicenses().contains(License.ALWAYS_GRANTED_SOFTWARE));
        assertTrue(handler.getTechnicalLicenses(License.ALWAYS_GRANTED_SOFTWARE).contains(License.ALWAYS_GRANTED_LICENSE));
        assertTrue(handler.getInternalLicenses().contains(LicenseManager.STRUCTURE_TO_NAME));

        // An unknown global environment does not grant Marvin Beans, and registering an internal
        // license under an unknown environment name does not grant JChem there.
        handler.setGlobalLicenseEnvironment("NoSuchLicenseEnvironment");
        assertFalse(handler.isLicensed(LicenseManager.MARVIN_BEANS));

        handler.registerInternalLicense("NoSuchLicenseEnvironment", List.of(LicenseManager.JCHEM));
        assertFalse(handler.isLicensed(LicenseManager.JCHEM, "NoSuchLicenseEnvironment"));

        assertFalse(handler.isDemoModePluginOnly(LicenseManager.NAME_TO_STRUCTURE));
        assertFalse(handler.isDemoModePluginOnly(LicenseManager.CHARGE_PLUGIN_GROUP));

        AtomicReference<Boolean> insideAction = new AtomicReference<>();
        // Inside runWithoutAnyLicenseExcept with null, the built-in product is still granted.
        handler.runWithoutAnyLicenseExcept(null, () -> insideAction.set(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE)));
        assertTrue(insideAction.get());

        // After removeAllLicenses even the built-in product is refused; removeAllReadLicenses
        // afterwards makes it granted again.
        handler.removeAllLicenses();
        assertFalse(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE));
        handler.removeAllReadLicenses();
        assertTrue(handler.isLicensed(License.ALWAYS_GRANTED_SOFTWARE));
    }

    @Test
    void licenseThreadKeepsItsCreatorsCallStack() throws Exception {
        // A LicenseThread records the call stack of the code that creates it. One created inside
        // another thread's run still lists this test class, so the creator's stack carries over to
        // nested threads.
        AtomicReference<Set<String>> innerStack = new AtomicReference<>();
        LicenseThread outer = new LicenseThread(() -> {
            LicenseThread inner = new LicenseThread(() -> { });
            innerStack.set(inner.getCallStackSet());
        });
        assertTrue(outer.getCallStackSet().contains(getClass().getName()));
        outer.start();
        // join makes the value set inside the thread visible before the assertion reads it.
        outer.join();
        assertTrue(innerStack.get().contains(getClass().getName()));
    }

    @Test
    void listsMessagesEditionAndSearchRate() {
        // Without plugins the product list equals PRODUCTS; with plugins it also contains every
        // plugin.
        assertEquals(LicenseGlobals.PRODUCTS, LicenseManager.getProductList(false));
        assertTrue(LicenseManager.getProductList(true).containsAll(LicenseManager.getPluginList()));
        assertTrue(LicenseManager.getPluginList().contains(LicenseManager.STRUCTURE_TO_NAME));

        assertTrue(LicenseManager.getLicenseExceptionMessage().startsWith(LicenseExceptionHandler.LICENSE_PROBLEM));
        assertTrue(handler.getLicenseExceptionMessage("Screen").startsWith(LicenseExceptionHandler.LICENSE_PROBLEM + " for Screen."));

        // Three technical licenses for one product carry the Basic, Enterprise and Standard
        // editions. Enterprise is reported even though Standard was set last, and technical
        // licenses alone do not make the product licensed.
        handler.setTechnicalLiscense("Edition Test", TestLicenses.annual("Edition Test", LocalDate.now().plusYears(1)).setRestriction(License.BSPE_RESTRICTION, License.BASIC).build());
        handler.setTechnicalLiscense("Edition Test", TestLicenses.annual("Edition Test", LocalDate.now().plusYears(1)).setRestriction(License.BSPE_RESTRICTION, License.ENTERPRISE).build());
        handler.setTechnicalLiscense("Edition Test", TestLicenses.annual("Edition Test", LocalDate.now().plusYears(1)).setRestriction(License.BSPE_RESTRICTION, License.STANDARD).build());
        assertEquals(License.ENTERPRISE, handler.getProductEdition("Edition Test"));
        // A product whose license has no edition gives an empty string.
        assertEquals("", handler.getProductEdition(License.ALWAYS_GRANTED_SOFTWARE));
        assertFalse(handler.isLicensed("Edition Test"));

        // No license here sets a search rate, so it reads 0.
        assertEquals(0, handler.getJChemSearchPerMin());
        assertTrue(RemovalDate.JAN_01_2025.isPassed());
    }

    @Test
    void softwareInformationIsSetOnceAndFiltersLicenses() {
        try {
            // Software information can be set once. A second try returns false, and the throwing
            // setter fails with IllegalStateException; the finally block resets it for other
            // tests.
            assertTrue(handler.trySettingSoftwareInformation("Vendor", "Embedding Program"));
            assertFalse(handler.trySettingSoftwareInformation("Vendor", "Other Program"));
            assertThrows(IllegalStateException.class, () -> handler.setSoftwareInformation("Vendor", "Embedding Program"));
            SoftwareDescriptor descriptor = handler.getSoftwareDescriptor();
            // The descriptor accepts a license with no integration restriction and one naming the
            // same program in other letter case, but refuses another program.
            assertTrue(descriptor.accepts(TestLicenses.annual(LicenseManager.JCHEM)));
            License.LicenseBuilder integrated = TestLicenses.annual(LicenseManager.JCHEM, LocalDate.now().plusYears(1));
            assertTrue(descriptor.accepts(integrated.setRestriction(License.INTEGRATED, "embedding PROGRAM").build()));
            assertFalse(descriptor.accepts(integrated.setRestriction(License.INTEGRATED, "Other Program").build()));
        } finally {
            handler.resetSoftwareInformation();
        }
    }

    @Test
    void licenceFileInfoLogsTheRealValues() throws Exception {
        StringBuilder log = new StringBuilder();
        // Collects each formatted record so the test can search the logged text.
        Handler capture = new Handler() {
            @Override
            public void publish(LogRecord record) {
                log.append(new SimpleFormatter().formatMessage(record)).append('\n');
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(LicenseInfoLogger.class.getName());
        // The handler is removed in finally so it stops collecting for later tests.
        logger.addHandler(capture);
        try {
            LicenseInfoLogger.printLicenceFileInfo();
        } finally {
            logger.removeHandler(capture);
        }
        assertTrue(log.toString().contains("Running user's home: " + System.getProperty("user.home") + "\n"), log.toString());
        assertTrue(log.toString().contains("beldetia.license.url runtime property is not set"), log.toString());
        // formatMessage replaces {n} placeholders with the record's parameters, so no brace in the
        // log means every message got its values.
        assertFalse(log.toString().contains("{"), log.toString());
    }
}
