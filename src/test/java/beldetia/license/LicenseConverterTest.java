/*
 * Checks the ruleset that LicenseConverter builds without test rules against sample licenses. Each
 * license is converted, and every reported implication is collected as text, so the assertions
 * compare plain strings. The tests cover how edition restrictions change Reactor's implications,
 * how the integration restriction and rule-defined environments set the environment, and how
 * modules and packages expand. They also cover how the search-per-minute restriction reaches the
 * shared LicenseReader.
 */
package beldetia.license;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LicenseConverterTest {

    /**
     * Passing false leaves out test-only rules; integrationAndRuleEnvironments shows that the true
     * ruleset adds the NameLicenserTest implication.
     */
    private final Ruleset ruleset = LicenseConverter.createRuleset(false);

    /**
     * "environment -> product" for every implication of the license; a general grant has no
     * environment.
     */
    private List<String> convert(License license) {
        List<String> implied = new ArrayList<>();
        ruleset.convert(license, (l, environment, product) -> implied.add(environment == null ? product : environment + " -> " + product));
        return implied;
    }

    /**
     * Annual license whose date is one year after today.
     */
    private static License.LicenseBuilder license(String software) {
        return TestLicenses.annual(software, LocalDate.now().plusYears(1));
    }

    @Test
    void editionsDecideTheReactorRules() {
        // The first entry is the license's own product. A Professional edition adds Synthesizer
        // and a Standardizer grant limited to the ReactorTask environment, and no later entry
        // repeats Reactor.
        List<String> professional = convert(license("Reactor").setRestriction(License.BSPE_RESTRICTION, License.PROFESSIONAL).build());
        assertEquals("Reactor", professional.get(0));
        assertTrue(professional.contains("Synthesizer"));
        assertTrue(professional.contains("beldetia.reaction.ReactorTask -> Standardizer"));
        assertFalse(professional.stream().skip(1).anyMatch("Reactor"::equals), "self-implication is dropped");

        // The edition is given with padding, yet it still counts as Basic and yields only Reactor
        // itself.
        List<String> basic = convert(license("Reactor").setRestriction(License.BSP_RESTRICTION, " Basic ").build());
        assertEquals(List.of("Reactor"), basic);
        // With no edition restriction, Synthesizer is still implied.
        assertTrue(convert(license("Reactor").build()).contains("Synthesizer"), "unspecified edition");

        assertTrue(convert(license("Plexus Design").setRestriction(License.BSPE_RESTRICTION, License.BASIC).build()).contains("Reactor"));
    }

    @Test
    void integrationAndRuleEnvironments() {
        // The integration value becomes the environment of the license's own product and of MCES.
        List<String> integrated = convert(license("Markush Search").setRestriction(License.INTEGRATED, "Host Program").build());
        assertEquals("Host Program -> Markush Search", integrated.get(0));
        assertTrue(integrated.contains("Host Program -> MCES"));

        // A blank integration value gives no environment, so MCES appears without a prefix.
        List<String> blank = convert(license("Markush Search").setRestriction(License.INTEGRATED, " ").build());
        assertTrue(blank.contains("MCES"));

        // Some implications carry an environment set by the rule itself, such as
        // AbstractStandardizerAction for Structure Search, while Automapper takes the integration
        // value.
        List<String> standardizer = convert(license("Standardizer").setRestriction(License.INTEGRATED, "Host Program").build());
        assertTrue(standardizer.contains("beldetia.standardizer.AbstractStandardizerAction -> Structure Search"));
        assertTrue(standardizer.contains("Host Program -> Automapper"));

        // The built-in license implies itself first and Marvin Beans inside the InstantJChem
        // environment. It implies the NameLicenserTest grant only when createRuleset gets true.
        List<String> free = convert(License.ALWAYS_GRANTED_LICENSE);
        assertEquals(License.ALWAYS_GRANTED_SOFTWARE, free.get(0));
        assertTrue(free.contains("InstantJChemLicenseEnvironment -> Marvin Beans"));
        assertFalse(free.stream().skip(1).anyMatch(License.ALWAYS_GRANTED_SOFTWARE::equals));
        assertFalse(free.contains("beldetia.license.NameLicenserTest -> Structure to Name"));
        List<String> withTests = new ArrayList<>();
        // This collector prefixes even a null environment, which does not matter because the
        // checked entry has one.
        LicenseConverter.createRuleset(true).convert(License.ALWAYS_GRANTED_LICENSE, (l, env, product) -> withTests.add(env + " -> " + product));
        assertTrue(withTests.contains("beldetia.license.NameLicenserTest -> Structure to Name"));
    }

    @Test
    void modulesAndPackages() {
        // The module list has padding, lower case and an unknown name; only the known module is
        // kept, under its proper name, after the software itself.
        License microservices = license("JChem Microservices").setRestriction(License.MODULE_RESTRICTION, " jws db , Unknown Module").build();
        assertEquals(List.of("JChem Microservices", "JChem Microservices with JWS DB"), microservices.getSoftwareAndModules().toList());
        List<String> implied = convert(microservices);
        assertTrue(implied.contains("JChem Microservices with JWS DB"));
        assertTrue(implied.contains("JChem Pylon"));
        assertTrue(implied.contains("JwsMicroLicenseEnvironment -> JChem Microservices with JWS DB"));

        // A package license expands through nested packages down to products; for example, the
        // Discovery Bundle reaches JChem for Excel.
        assertTrue(convert(license("JC4O Discovery Bundle").build()).containsAll(List.of(
                "JC4O Medicinal Chemistry Bundle", "JC4O Structural Bundle", "JC4O Basic Bundle", "JChem for Office", "JChem for Excel")));
        assertTrue(convert(license("Structural Calculations").build()).containsAll(LicensePackages.STRUCTURAL_CALCULATIONS_IMPLICATIONS));
        // getImplicatedLicenses reads the package table directly; an unknown package gives an
        // empty collection.
        assertTrue(LicensePackages.getImplicatedLicenses("JC4O Discovery Bundle").containsAll(LicenseGlobals.PLUGINS));
        assertTrue(LicensePackages.getImplicatedLicenses("IJC Computational Chemistry Bundle").contains(LicenseManager.INSTANT_JCHEM));
        assertEquals(0, LicensePackages.getImplicatedLicenses("Unknown Package").size());
    }

    @Test
    void searchRateIsTakenFromTheLicense() {
        // The search rate lives in the LicenseReader singleton, so it is cleared before and after
        // to keep it out of other tests.
        LicenseReader reader = LicenseReader.getInstance();
        try {
            reader.clear();
            convert(license("JChem Base").setRestriction(License.SEARCH_PER_MIN_RESTRICTION, "100").build());
            assertEquals(100, reader.getJChemSearchPerMin());
            // A smaller later limit does not lower the rate: 100 then 50 leaves 100.
            convert(license("JChem Base").setRestriction(License.SEARCH_PER_MIN_RESTRICTION, "50").build());
            assertEquals(100, reader.getJChemSearchPerMin(), "the largest limit is kept");
            // A Plexus Connect license makes the rate Integer.MAX_VALUE, whatever its own value of
            // 10.
            convert(license("Plexus Connect").setRestriction(License.SEARCH_PER_MIN_RESTRICTION, "10").build());
            assertEquals(Integer.MAX_VALUE, reader.getJChemSearchPerMin());
        } finally {
            reader.clear();
        }
        // After clear the rate reads 0.
        assertEquals(0, reader.getJChemSearchPerMin());
    }
}
