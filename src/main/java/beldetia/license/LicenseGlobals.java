package beldetia.license;

import java.util.List;

import static beldetia.license.LicenseManager.*;

/**
 * The product, plugin and module names known to the library.
 */
final class LicenseGlobals {

    private LicenseGlobals() {
    }

    static final List<String> PRODUCTS = List.of(
            MARVIN_APPLETS, MARVIN_BEANS, INSTANT_JCHEM, INSTANT_JCHEM_VIZ, INSTANT_JCHEM_SERVER,
            INSTANT_JCHEM_PIVOTING, JCHEM, CARTRIDGE, POSTGRES_CARTRIDGE, STANDARDIZER, SCREEN, MCES, SCREEN3D,
            ALIGNMENT, MOLECULAR_DESCRIPTORS, ECFP_FCFP, REACTOR, FRAGMENTER, JKLUSTOR, METABOLIZER,
            MARKUSH_EDITOR, MARKUSH_SEARCH, CHEM_CURATOR_COMPOUND, CHEM_CURATOR_FULL, DOCUMENT_TO_STRUCTURE,
            JCHEM_FOR_EXCEL, JCHEM_FOR_OFFICE, CALCULATIONS_PACK, WEB_SERVICES_SERVER, JCHEM_FOR_SHAREPOINT,
            JCHEM_FOR_SHAREPOINT_SEARCH, CHEMLOCATOR_PERSONAL, CHEMLOCATOR_SERVER, STRUCTURE_CHECKER,
            REGISTRATION_SYSTEM, PLEXUS, NMR, PLEXUS_CONNECT);

    /**
     * Name to Structure and Structure to Name are handled as plugins by LicenseHandler and
     * LicenseConverter, so they are listed here and not among the products.
     */
    static final List<String> PLUGINS = List.of(
            PROTONATION_PLUGIN_GROUP, PARTITIONING_PLUGIN_GROUP, CHARGE_PLUGIN_GROUP, ISOMERS_PLUGIN_GROUP,
            CONFORMATION_PLUGIN_GROUP, GEOMETRY_PLUGIN_GROUP, HUCKEL_ANALYSIS_PLUGIN, REFRACTIVITY_PLUGIN,
            HBDA_PLUGIN, MARKUSH_ENUM_PLUGIN, STRUCTURAL_FRAMEWORKS_PLUGIN, PREDICTOR_PLUGIN, NAME_TO_STRUCTURE,
            STRUCTURE_TO_NAME);

    static final List<String> MODULES = List.of("JWS DB");
}
