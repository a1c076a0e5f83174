/*
 * Checks License validity states against today's date and license term, the natural ordering by
 * support date, and an XML round trip through XMLWriter and XMLReader. Licenses come from
 * TestLicenses.annual with dates relative to TODAY, so the expected results do not depend on the
 * day the tests run.
 */
package beldetia.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseTest {

    private static final LocalDate TODAY = LocalDate.now();

    @Test
    void validationStateFollowsTheDatesAndTheTerm() {
        License valid = TestLicenses.annual("Screen", TODAY.plusMonths(6)).build();
        assertEquals(LicenseValidationState.VALID, valid.getValidationState());
        assertTrue(valid.getExpirationTime() > System.currentTimeMillis());

        // A date before today is expired, with an expiration time of -1, while a date of today
        // still counts as valid.
        License expired = TestLicenses.annual("Screen", TODAY.minusDays(1)).build();
        assertTrue(expired.isExpired());
        assertEquals(-1, expired.getExpirationTime());
        assertFalse(TestLicenses.annual("Screen", TODAY).build().isExpired(), "the last day is covered");

        // Ten days ahead counts as about to expire, and so does a six-month license whose parent
        // expires in twenty days.
        License aboutToExpire = TestLicenses.annual("Screen", TODAY.plusDays(10)).build();
        assertTrue(aboutToExpire.isAboutToExpire());
        assertEquals(aboutToExpire.getExpirationTime(), TestLicenses.annual("Screen", TODAY.plusDays(10)).build().getExpirationTime());
        assertTrue(TestLicenses.annual("Screen", TODAY.plusMonths(6)).setParentExpirationDate(TODAY.plusDays(20).toString()).build().isAboutToExpire());

        // Five months of support under an evaluation term is invalid and reports -1. A date six
        // years ahead and a free term with a one-year date are also invalid.
        License evaluation = TestLicenses.annual("Screen", TODAY.plusMonths(5)).setLicenseTerm(License.LICENSE_TERM_EVALUATION).build();
        assertTrue(evaluation.isInvalid(), "evaluation support longer than 3 months");
        assertEquals(-1, evaluation.getExpirationTime());
        assertTrue(TestLicenses.annual("Screen", TODAY.plusYears(6)).build().isInvalid());
        assertTrue(TestLicenses.annual("Screen", TODAY.plusYears(1)).setLicenseTerm(License.LICENSE_TERM_FREE).build().isInvalid());
        // The built-in license is valid and its expiration time is Long.MAX_VALUE.
        assertTrue(License.ALWAYS_GRANTED_LICENSE.isValid());
        assertEquals(Long.MAX_VALUE, License.ALWAYS_GRANTED_LICENSE.getExpirationTime());
    }

    @Test
    void ordersBySupportDateWithNeverLast() {
        License later = TestLicenses.annual("Screen", TODAY.plusMonths(6)).build();
        License sooner = TestLicenses.annual("Screen", TODAY.plusMonths(2)).build();
        List<License> licenses = new ArrayList<>(List.of(License.ALWAYS_GRANTED_LICENSE, later, sooner));
        // Sorting puts the sooner support date first and the built-in license, which never ends,
        // last.
        Collections.sort(licenses);
        assertEquals(List.of(sooner, later, License.ALWAYS_GRANTED_LICENSE), licenses);
        // An expiration date that cannot be parsed makes build throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> TestLicenses.annual("Screen", TODAY).setExpirationDate("soon").build());
    }

    @Test
    void writtenLicensesReadBackEqualButDoNotVerify() throws Exception {
        // The server-use value holds an ampersand, quotes and angle brackets, so the round trip
        // checks XML escaping.
        License license = TestLicenses.annual("Screen", TODAY.plusMonths(6))
                .setRestriction(License.BSPE_RESTRICTION, License.PROFESSIONAL)
                .setRestriction(License.SERVER_USE, "Tom & \"Jerry\" <x>")
                .build();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        new XMLWriter().writeXML(List.of(license, License.ALWAYS_GRANTED_LICENSE), os);

        List<License> read = new XMLReader().readXML(new ByteArrayInputStream(os.toByteArray()));
        // The read licenses equal the written ones, including signature and license data, and the
        // output contains the NOTE text.
        assertEquals(List.of(license, License.ALWAYS_GRANTED_LICENSE), read);
        assertEquals(license.getSignature(), read.get(0).getSignature());
        assertEquals(license.getLicenseData(), read.get(0).getLicenseData());
        assertTrue(os.toString().contains(License.NOTE));

        // verifyXML yields nothing for these test licenses, and a different root element fails to
        // read.
        assertTrue(new XMLVerifier().verifyXML(new ByteArrayInputStream(os.toByteArray())).isEmpty());
        assertThrows(Exception.class, () -> new XMLReader().readXML(new ByteArrayInputStream("<Other/>".getBytes())));
    }
}
