/*
 * Maps license package names to the full set of license names each package grants, and answers
 * lookups through getImplicatedLicenses. Name lists for each product line are declared first.
 * LICENSE_PACKAGES then builds each package's set once at class load, by calling private builder
 * methods that combine those lists. The bundles are cumulative: the office bundle tiers each start
 * from the previous tier's set, and the IJC bundles chain structural, then medicinal chemistry,
 * then computational chemistry.
 */
package beldetia.license;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static beldetia.license.LicenseManager.ALIGNMENT;
import static beldetia.license.LicenseManager.CHARGE_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.CONFORMATION_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.GEOMETRY_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.HBDA_PLUGIN;
import static beldetia.license.LicenseManager.HUCKEL_ANALYSIS_PLUGIN;
import static beldetia.license.LicenseManager.INSTANT_JCHEM;
import static beldetia.license.LicenseManager.INSTANT_JCHEM_VIZ;
import static beldetia.license.LicenseManager.ISOMERS_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.JCHEM;
import static beldetia.license.LicenseManager.JCHEM_FOR_EXCEL;
import static beldetia.license.LicenseManager.JCHEM_FOR_OFFICE;
import static beldetia.license.LicenseManager.MARKUSH_ENUM_PLUGIN;
import static beldetia.license.LicenseManager.MARKUSH_SEARCH;
import static beldetia.license.LicenseManager.MARVIN_BEANS;
import static beldetia.license.LicenseManager.MCES;
import static beldetia.license.LicenseManager.NAME_TO_STRUCTURE;
import static beldetia.license.LicenseManager.PARTITIONING_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.PLEXUS_CONNECT;
import static beldetia.license.LicenseManager.PROTONATION_PLUGIN_GROUP;
import static beldetia.license.LicenseManager.REACTOR;
import static beldetia.license.LicenseManager.REFRACTIVITY_PLUGIN;
import static beldetia.license.LicenseManager.STANDARDIZER;
import static beldetia.license.LicenseManager.STRUCTURAL_FRAMEWORKS_PLUGIN;
import static beldetia.license.LicenseManager.STRUCTURE_CHECKER;
import static beldetia.license.LicenseManager.STRUCTURE_TO_NAME;

/**
 * Definitions of license packages.
 */
public final class LicensePackages {

    /**
     * Throwing here blocks instantiation even through reflection; the class holds only static
     * data.
     */
    private LicensePackages() {
        throw new IllegalAccessError();
    }

    /**
     * Plain name lists that several packages reuse, so a change here reaches every set built from
     * that list.
     */
    static final List<String> JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES =
            List.of(MARVIN_BEANS, "BeldeTia .NET API");

    static final List<String> JCHEM_FOR_OFFICE_TECHNICAL_LICENSES =
            List.of(MARVIN_BEANS, "BeldeTia .NET API", "JChem for Office Lite", "Structure Search", MCES);

    static final List<String> JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES =
            List.of(NAME_TO_STRUCTURE, STRUCTURE_TO_NAME, "Elemental Analyser Plugin", "Topological Polar Surface Area Plugin");

    static final List<String> JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES =
            List.of("Structural Calculations", ISOMERS_PLUGIN_GROUP, STRUCTURE_CHECKER);

    static final List<String> JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES =
            List.of(PROTONATION_PLUGIN_GROUP, PARTITIONING_PLUGIN_GROUP);

    static final List<String> JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES =
            List.of("Solubility Plugin", "Synthesizer", STANDARDIZER, REACTOR);

    /**
     * Used only by getChemistryOfficeBundleTechnicalLicenses, which adds it on top of the office
     * technical set.
     */
    static final List<String> CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES =
            List.of(
                    STRUCTURE_CHECKER,
                    NAME_TO_STRUCTURE,
                    STRUCTURE_TO_NAME,
                    "Structural Calculations",
                    ISOMERS_PLUGIN_GROUP,
                    PROTONATION_PLUGIN_GROUP,
                    PARTITIONING_PLUGIN_GROUP,
                    "Solubility Plugin",
                    "Elemental Analyser Plugin",
                    "ADMET Plugin Group"
            );

    /**
     * Shared base for the IJC bundles: getIJCStructuralBundleLicenseDefinition unions it with
     * INSTANT_JCHEM and IJC_STRUCTURAL_LICENSES.
     */
    static final List<String> JCHEM_BASE_LICENSES =
            List.of(JCHEM, "Structure Search", "Automapper", MCES, MARVIN_BEANS);

    static final List<String> IJC_STRUCTURAL_LICENSES =
            List.of(
                    "Elemental Analyser Plugin",
                    STANDARDIZER,
                    INSTANT_JCHEM_VIZ,
                    ISOMERS_PLUGIN_GROUP,
                    "Structural Calculations",
                    PROTONATION_PLUGIN_GROUP,
                    PARTITIONING_PLUGIN_GROUP,
                    PLEXUS_CONNECT,
                    HBDA_PLUGIN,
                    STRUCTURE_TO_NAME,
                    NAME_TO_STRUCTURE,
                    GEOMETRY_PLUGIN_GROUP
            );

    static final List<String> IJC_MEDICINAL_CHEMISTRY_LICENSES =
            List.of("Solubility Plugin", "ADMET Plugin Group");

    static final List<String> IJC_COMPUTATIONAL_CHEMISTRY_LICENSES =
            List.of(REACTOR, MARKUSH_ENUM_PLUGIN, MARKUSH_SEARCH);

    /**
     * Private, unlike the other lists, and reached only through its entry in LICENSE_PACKAGES.
     */
    private static final List<String> MARVIN_PRO_LICENSES =
            List.of("JChem Microservices",
                    "JChem Microservices Structure Manipulation",
                    "JChem Microservices IO",
                    "JChem Microservices Calculations",
                    NAME_TO_STRUCTURE
            );

    /**
     * Becomes the set for the Structural Calculations key, and
     * getJChemForOfficeStructuralBundleTechnicalLicenses adds it too, so that bundle grants these
     * plugins directly alongside the Structural Calculations name.
     */
    public static final List<String> STRUCTURAL_CALCULATIONS_IMPLICATIONS = List.of(CHARGE_PLUGIN_GROUP,
            CONFORMATION_PLUGIN_GROUP, ALIGNMENT, GEOMETRY_PLUGIN_GROUP, HUCKEL_ANALYSIS_PLUGIN,
            REFRACTIVITY_PLUGIN, HBDA_PLUGIN, STRUCTURAL_FRAMEWORKS_PLUGIN);

    /**
     * Must stay below every list it reads: static fields initialise in textual order, so moving
     * this map above them would hand null lists to the builders and fail class loading.
     * Map.ofEntries rejects duplicate keys, and each value is computed once here, so builders that
     * rerun lower tiers cost nothing at lookup time.
     */
    public static final Map<String, Set<String>> LICENSE_PACKAGES = Map.ofEntries(
            Map.entry("Structural Calculations", Set.copyOf(STRUCTURAL_CALCULATIONS_IMPLICATIONS)),

            Map.entry("JChem for Office Lite", getJChemForOfficeLiteTechnicalLicenses()),
            Map.entry(JCHEM_FOR_OFFICE, getJChemForOfficeTechnicalLicenses()),
            Map.entry("JC4O Basic Bundle", getJChemForOfficeBasicBundleTechnicalLicenses()),
            Map.entry("JC4O Structural Bundle", getJChemForOfficeStructuralBundleTechnicalLicenses()),
            Map.entry("JC4O Medicinal Chemistry Bundle", getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses()),
            Map.entry("JC4O Discovery Bundle", getJChemForOfficeDiscoveryBundleTechnicalLicenses()),
            Map.entry("Marvin Presenter Bundle", getMarvinPresenterBundleTechnicalLicenses()),
            Map.entry("Marvin for Office Bundle", getMarvinForOfficeBundleTechnicalLicenses()),
            Map.entry("Chemistry for Office", getChemistryOfficeBundleTechnicalLicenses()),

            Map.entry("IJC Structural Bundle", getIJCStructuralBundleLicenseDefinition()),
            Map.entry("IJC Medicinal Chemistry Bundle", getIJCMedicinalChemistryBundleLicenseDefinition()),
            Map.entry("IJC Computational Chemistry Bundle", getIJCComputationalChemistryBundleLicenseDefinition()),

            Map.entry("Marvin Pro", Set.copyOf(MARVIN_PRO_LICENSES))
    );

    /**
     * Unknown names give an empty set rather than null. The returned set is the stored one: values
     * built by union are unmodifiable, while the three HashSet-based office tiers are modifiable,
     * and changing one would change what later lookups return.
     */
    public static Set<String> getImplicatedLicenses(String product) {
        return LICENSE_PACKAGES.getOrDefault(product, Set.of());
    }

    private static Set<String> getIJCStructuralBundleLicenseDefinition() {
        return union(JCHEM_BASE_LICENSES, Set.of(INSTANT_JCHEM), IJC_STRUCTURAL_LICENSES);
    }

    /**
     * Chained tiers: medicinal chemistry starts from the whole structural set, and computational
     * chemistry from the whole medicinal chemistry set. With the lists above, union removes
     * nothing, so the structural set has 5 + 1 + 12 = 18 names, this one 18 + 2 = 20, and the
     * computational set 20 + 3 = 23.
     */
    private static Set<String> getIJCMedicinalChemistryBundleLicenseDefinition() {
        return union(getIJCStructuralBundleLicenseDefinition(), IJC_MEDICINAL_CHEMISTRY_LICENSES);
    }

    private static Set<String> getIJCComputationalChemistryBundleLicenseDefinition() {
        return union(getIJCMedicinalChemistryBundleLicenseDefinition(), IJC_COMPUTATIONAL_CHEMISTRY_LICENSES);
    }

    private static Set<String> getJChemForOfficeLiteTechnicalLicenses() {
        // The set also contains the key it is stored under.
        return union(JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES, Set.of("JChem for Office Lite"));
    }

    private static Set<String> getJChemForOfficeTechnicalLicenses() {
        // Adds both the key name and JCHEM_FOR_EXCEL, so this set grants two names beyond the
        // technical list.
        return union(JCHEM_FOR_OFFICE_TECHNICAL_LICENSES, Set.of(JCHEM_FOR_OFFICE, JCHEM_FOR_EXCEL));
    }

    private static Set<String> getJChemForOfficeBasicBundleTechnicalLicenses() {
        return union(
                getJChemForOfficeTechnicalLicenses(),
                Set.of("JC4O Basic Bundle"),
                JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES
        );
    }

    private static Set<String> getJChemForOfficeStructuralBundleTechnicalLicenses() {
        // Copies into a HashSet so names can be added; the tiers above copy this set again rather
        // than sharing it.
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeBasicBundleTechnicalLicenses());
        implicated.add("JC4O Structural Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES);
        implicated.addAll(STRUCTURAL_CALCULATIONS_IMPLICATIONS);
        return implicated;
    }

    private static Set<String> getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses() {
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeStructuralBundleTechnicalLicenses());
        implicated.add("JC4O Medicinal Chemistry Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES);
        return implicated;
    }

    private static Set<String> getJChemForOfficeDiscoveryBundleTechnicalLicenses() {
        HashSet<String> implicated = new HashSet<>(getJChemForOfficeMedicinalChemistryBundleTechnicalLicenses());
        implicated.add("JC4O Discovery Bundle");
        implicated.addAll(JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES);
        // Adds every name in LicenseGlobals.PLUGINS on top of the medicinal chemistry tier; no
        // other office bundle pulls in that list.
        implicated.addAll(LicenseGlobals.PLUGINS);
        return implicated;
    }

    private static Set<String> getMarvinPresenterBundleTechnicalLicenses() {
        // Builds on the lite technical set, not the full office set.
        return union(getJChemForOfficeLiteTechnicalLicenses(), Set.of("Marvin Presenter Bundle"));
    }

    private static Set<String> getMarvinForOfficeBundleTechnicalLicenses() {
        return union(getJChemForOfficeTechnicalLicenses(), Set.of("Marvin for Office Bundle"));
    }

    private static Set<String> getChemistryOfficeBundleTechnicalLicenses() {
        return union(
                getJChemForOfficeTechnicalLicenses(),
                Set.of("Marvin for Office Bundle"),
                CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES
        );
    }

    @SafeVarargs
    private static <T> Set<T> union(Collection<T>... collections) {
        // Flattens the inputs and collects them into an unmodifiable set, so names repeated across
        // inputs appear once: union([a, b], [b, c]) gives {a, b, c}. A null element makes the
        // collector throw NullPointerException.
        return Arrays.stream(collections)
                .flatMap(Collection::stream)
                .collect(Collectors.toUnmodifiableSet());
    }



}
