/*
 * Exposes static entry points for licensing: product name constants to pass as keys, and methods
 * that each forward to the LicenseHandler singleton. Every call fetches
 * LicenseHandler.getInstance() anew, so no handler reference or state is held here. List queries,
 * license setting, refresh and checks all act on that one shared instance.
 */
package beldetia.license;

import java.util.List;

/**
 * This class provides static access to basic licensing questions.
 * Also manages license setting and refresh, and gives back licensing exception.
 */
public class LicenseManager {

    /**
     * Product name strings; LicensePackages imports many of them, so editing a value also changes
     * the names stored in its package sets.
     */
    public static final String MARVIN_APPLETS = "Marvin Applets";
    public static final String MARVIN_BEANS = "Marvin Beans";
    public static final String INSTANT_JCHEM = "Instant JChem";
    public static final String INSTANT_JCHEM_VIZ = "Instant JChem VIZ";
    public static final String INSTANT_JCHEM_SERVER = "Instant JChem Server";
    public static final String INSTANT_JCHEM_PIVOTING = "Instant JChem Pivoting";
    public static final String JCHEM = "JChem Base";
    public static final String CARTRIDGE = "JChem Cartridge";
    public static final String POSTGRES_CARTRIDGE = "Postgres Cartridge";
    public static final String STANDARDIZER = "Standardizer";
    public static final String SCREEN = "Screen";
    public static final String MCES = "MCES";
    public static final String SCREEN3D = "3D Screen";
    public static final String ALIGNMENT = "3D Alignment";
    public static final String MOLECULAR_DESCRIPTORS = "Molecular Descriptors";
    public static final String ECFP_FCFP = "ECFP/FCFP";
    public static final String REACTOR = "Reactor";
    public static final String FRAGMENTER = "Fragmenter";
    public static final String JKLUSTOR = "JKlustor";
    public static final String METABOLIZER = "Metabolizer";
    public static final String MARKUSH_EDITOR = "Markush Editor";
    public static final String MARKUSH_SEARCH = "Markush Search";
    public static final String CHEM_CURATOR_COMPOUND = "ChemCurator Compound";
    public static final String CHEM_CURATOR_FULL = "ChemCurator Full";
    public static final String NAME_TO_STRUCTURE = "Name to Structure";
    public static final String DOCUMENT_TO_STRUCTURE = "Document to Structure";
    public static final String STRUCTURE_TO_NAME = "Structure to Name";
    public static final String JCHEM_FOR_EXCEL = "JChem for Excel";
    public static final String JCHEM_FOR_OFFICE = "JChem for Office";
    public static final String CALCULATIONS_PACK = "Calculations Pack";
    public static final String WEB_SERVICES_SERVER = "Web Services Server";
    public static final String JCHEM_FOR_SHAREPOINT = "JChem for SharePoint";
    public static final String JCHEM_FOR_SHAREPOINT_SEARCH = "JChem for SharePoint Search";
    public static final String CHEMLOCATOR_PERSONAL = "ChemLocator Personal";
    public static final String CHEMLOCATOR_SERVER = "ChemLocator Server";
    public static final String STRUCTURE_CHECKER = "Structure Checker";
    public static final String REGISTRATION_SYSTEM = "Registration System";
    public static final String PLEXUS = "Plexus";

    /**
     * Plugin group and single plugin names; several appear in LicensePackages, for example in
     * STRUCTURAL_CALCULATIONS_IMPLICATIONS, which is granted through the Structural Calculations
     * package key.
     */
    public static final String PROTONATION_PLUGIN_GROUP = "Protonation Plugin Group";
    public static final String PARTITIONING_PLUGIN_GROUP = "Partitioning Plugin Group";
    public static final String CHARGE_PLUGIN_GROUP = "Charge Plugin Group";
    public static final String ISOMERS_PLUGIN_GROUP = "Isomers Plugin Group";
    public static final String CONFORMATION_PLUGIN_GROUP = "Conformation Plugin Group";
    public static final String GEOMETRY_PLUGIN_GROUP = "Geometry Plugin Group";
    public static final String HUCKEL_ANALYSIS_PLUGIN = "Huckel Analysis Plugin";
    public static final String REFRACTIVITY_PLUGIN = "Refractivity Plugin";
    public static final String HBDA_PLUGIN = "HBDA Plugin";
    public static final String MARKUSH_ENUM_PLUGIN = "Markush Enumeration Plugin";
    public static final String STRUCTURAL_FRAMEWORKS_PLUGIN = "Structural Frameworks Plugin";
    public static final String PREDICTOR_PLUGIN = "Predictor Plugin";

    /**
     * PLEXUS_CONNECT is among the names in LicensePackages' IJC_STRUCTURAL_LICENSES list, so it is
     * granted by each of the chained IJC bundles.
     */
    public static final String NMR = "NMR Predictor";
    public static final String PLEXUS_CONNECT = "Plexus Connect";

    /**
     * The includePlugins flag is passed on unchanged; which names it adds is decided by
     * LicenseHandler.
     */
    public static List<String> getProductList(boolean includePlugins) {
        return LicenseHandler.getInstance().getProductList(includePlugins);
    }

    public static List<String> getPluginList() {
        return LicenseHandler.getInstance().getPluginList();
    }

    /**
     * Returns the handler's message as is; nothing here builds or caches it.
     */
    public static String getLicenseExceptionMessage() {
        return LicenseHandler.getInstance().getLicenseExceptionMessage();
    }

    /**
     * Both setters forward their string argument unchanged and let LicenseProcessingException from
     * the handler propagate to the caller.
     */
    public static void setLicenseFile(String licensePath) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicenseFile(licensePath);
    }

    public static void setLicense(String s) throws LicenseProcessingException {
        LicenseHandler.getInstance().setLicense(s);
    }

    /**
     * Forwards to the handler and, unlike the two setters above, declares no checked exception.
     */
    public static void refresh() {
        LicenseHandler.getInstance().refresh();
    }

    /**
     * Pass one of the constants above as product; the answer comes entirely from the shared
     * LicenseHandler.
     */
    public static boolean isLicensed(String product) {
        return LicenseHandler.getInstance().isLicensed(product);
    }


}
