/*
 * Builds the table of license implications: for each license name it records which other licenses
 * it grants. A grant can be limited to some editions and to an environment, which is either a
 * named license environment or a fully qualified class name. The private constructor fills two
 * maps in a fixed order. First come the free grants, recorded under the pseudo-license "Free
 * Plugin" through always(); then come the per-product rule groups from addImplicationRules().
 * Every helper funnels into the four-argument implication(), which filters out some grants and
 * groups targets by edition and environment. The static createRuleset(boolean) builds one
 * converter, turns its filled maps into a Ruleset, and discards the converter.
 */
package beldetia.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Single-use builder: its maps are filled in the constructor and read once by createRuleset().
 * Instances are created only inside the static factory and are not returned from it.
 */
final class LicenseConverter {
    /**
     * License environment names passed as the inEnvironment argument. The class-name constants
     * below share that same argument, and implication() stores both kinds of string exactly as
     * given.
     */
    private static final String CHEM_CURATOR_LICENSE_ENVIRONMENT = "ChemCuratorLicenseEnvironment";
    private static final String CHEM_LOCATOR_LICENSE_ENVIRONMENT = "ChemLocatorLicenseEnvironment";
    private static final String BELDETIA_GUI_LICENSE_ENVIRONMENT = "BeldetiaGuiLicenseEnvironment";
    private static final String COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT = "ComplianceCheckerLicenseEnvironment";
    private static final String COMPREG_LICENSE_ENVIRONMENT = "CompRegLicenseEnvironment";
    private static final String FREE_MARKUSH_ENUMERATION_FOR_INTERNAL_USE_LICENSE_ENVIRONMENT = "FreeMarkushEnumerationForInternalUseLicenseEnvironment";
    private static final String HTS_LICENSE_ENVIRONMENT = "HtsLicenseEnvironment";
    private static final String INSTANT_JCHEM_LICENSE_ENVIRONMENT = "InstantJChemLicenseEnvironment";
    private static final String JCHEM_CHORAL_LICENSE_ENIVRONMENT = "JChemChoralLicenseEnvironment";
    private static final String JCHEM_POSTGRES_CARTRIDGE_LICENSE_ENVIRONMENT = "JChemPostgresCartridgeLicenseEnvironment";
    private static final String JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT = "JChemForOfficeLicenseEnvironment";

    private static final String JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT = "JChemForSharePointLicenseEnvironment";
    private static final String JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT = "JwsMicroLicenseEnvironment";
    private static final String JCHEM_NEO4J_LICENSE_ENIVRONMENT = "JChemNeo4jLicenseEnvironment";
    private static final String JCHEM_ORACLE_CARTRIDGE_LICENSE_ENVIRONMENT = "JChemOracleCartridgeLicenseEnvironment";
    private static final String KNIME_LICENSE_ENVIRONMENT = "KNIMELicenseEnvironment";
    private static final String LICENSE_ENVIRONMENT_FOR_FREE_ISOMERS_INTERNAL_USAGE = "LicenseEnvironmentForFreeIsomersInternalUsage";
    private static final String MARKUSH_EDITOR_LICENSE_ENVIRONMENT = "MarkushEditorLicenseEnvironment";
    private static final String PLEXUS_SUITE_LICENSE_ENVIRONMENT = "Plexus Suite";
    private static final String STRUCTURE_SEARCH_FOR_INTERNAL_MOL_SEARCH_LICENSE_ENVIRONMENT = "StructureSearchForInternalMolSearchLicenseEnvironment";
    private static final String TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT = "TaylorAndFrancisPublicationLicenseEnvironment";
    private static final String TRAINER_PLUGIN_LICENSE_ENVIRONMENT = "TrainerPluginLicenseEnvironment";



    // the reactor class
    private static final String REACTOR_CLASS = "beldetia.reaction.ReactorTask";


    // the CartridgeStub class (tests)
    private static final String CARTRIDGE_STUB_CLASS = "beldetia.license.util.CartridgeStub";


    /**
     * Fully qualified class names used as environments, so a rule is keyed on one class instead of
     * the null environment. These strings are only stored here and are not loaded as classes in
     * this file.
     */
    private static final String ALIGNMENT_PLUGIN_CLASS = "beldetia.marvin.calculations.AlignmentPlugin";
    private static final String ALIGNMENT_PLUGIN_DISPLAY_CLASS = "com.beldetia.calculations.gui.display.AlignmentPluginDisplay";
    private static final String ALIGNMENT_PLUGIN_MOLFACTORY_CLASS = "beldetia.marvin.alignment.AlignmentMoleculeFactory";
    private static final String ALIGNMENTFORMSPACE_CLASS = "beldetia.marvin.space.gui.AlignmentForMSpace";
    private static final String ATOM_INDEX_LABELLER_CLASS = "beldetia.marvin.modules.AtomIndexLabeller";
    private static final String BBB_FUNCTION_CLASS = "beldetia.calculations.bbb.BBBFunction";
    private static final String BCUT_CLASS = "beldetia.descriptors.BCUT";
    private static final String CHECKER_STATUSBAR_CLASS = "beldetia.marvin.sketch.swing.modules.checker.CheckerStatusbarComponent";
    private static final String CNS_MPO_FUNCTION_CLASS = "beldetia.calculations.cnsmpo.CnsMpoFunction";
    private static final String DIPOLE_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.dipole.DipoleCalculatorDisplay";
    private static final String DND_HANDLER_CLASS = "beldetia.marvin.common.swing.DnD";
    private static final String ECFP_CLASS = "beldetia.descriptors.ECFP";
    private static final String EDIT_MOLFILE_FRAME_CLASS = "beldetia.marvin.common.swing.modules.EditMolfileFrame";
    private static final String ELEMENTAL_ANALYSIS_FACTORY_CLASS = "com.beldetia.calculations.elemanal.factory.ElementalAnalysisFactory";
    private static final String EXPANSION_GRAPH_UTIL_CLASS = "beldetia.markush.graph.ExpansionGraphUtil";
    private static final String FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS = "com.beldetia.calculations.solubility.fragments.FragmentBasedSolubilityCalculator";
    private static final String FREE_LOAD_SAVE_CLASS = "beldetia.marvin.common.swing.modules.FreeLoadSave";
    private static final String GRAPHIC_SCENE_CLASS = "beldetia.marvin.space.GraphicScene";
    private static final String HERG_PREDICTOR_CLASS = "com.beldetia.calculations.admet.Predictor";
    private static final String IUPAC_NUMBERING_GENERATOR_CLASS = "beldetia.naming.s2n.IupacNumberingGenerator";
    private static final String JCHEM_SEARCH_CLASS = "beldetia.jchem.db.JChemSearch";
    private static final String LIBRARYMCS_BACKEND_CLASS = "beldetia.clustering.jklustor.backend.LibraryMCS";
    private static final String LIBRARYMCS_CLASS = "beldetia.clustering.libmcs.LibraryMcs";
    private static final String LICENSE_ENVIRONMENT_ACCEPTANCE_TEST_CLASS = "beldetia.license.LicenseEnvironmentAcceptanceTest";
    private static final String LOGP_PLUGIN_CLASS = "beldetia.marvin.calculations.logPPlugin";
    private static final String MAJORMICROSPECIESACCESSORPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesAccessorPlugin";
    private static final String MAJORMICROSPECIESPLUGIN_CLASS = "beldetia.marvin.calculations.MajorMicrospeciesPlugin";
    private static final String MAP_ACTION_CLASS = "beldetia.standardizer.actions.MapAction";
    private static final String MAP_REACTION_ACTION_CLASS = "beldetia.standardizer.actions.MapReactionAction";
    private static final String MAP_REACTION_FIXER_CLASS = "beldetia.fixers.MapReactionFixer";
    private static final String MARKUSH_AROMATA_CLASS = "beldetia.enumeration.supergraph.MarkushAromata";
    private static final String MARVIN_STRING_TRANSFERABLE = "beldetia.marvin.modules.datatransfer.transferables.StringTransferable";

    private static final String MAX_CLIQUE_MCSBASED_MAPPER_MODULE_CLASS = "beldetia.automapper.MaxCliqueMCSBasedMapperModule";
    private static final String MDPARAMETERS_CLASS = "beldetia.descriptors.MDParameters";
    private static final String MOL_EDITOR_CLASS = "beldetia.marvin.sketch.MolEditor";
    private static final String MOL_SEARCH_CLASS = "beldetia.sss.search.MolSearch";
    private static final String MOL_SET_SEARCH_CLASS = "beldetia.jchem.base.search.MolSetSearch";
    private static final String MOLALIGNER_CLASS = "beldetia.marvin.alignment.MolAligner";
    private static final String MOLECULAR_FORMULAS_CLASS = "com.beldetia.calculations.elemanal.factory.MolecularFormulas";
    private static final String MOLECULE_VIEWER_CLASS = "beldetia.marvin.common.swing.MoleculeViewer";
    private static final String MSPACE_PLUGIN_ALIGNMENT_CLASS = "beldetia.marvin.space.MSpacePluginAlignment";
    private static final String NAME_LICENSER_TEST_CLASS = "beldetia.license.NameLicenserTest";
    private static final String NAME_TO_STRUCTURE_CONVERT_CLASS = "beldetia.naming.n2s.SystematicConverter";
    private static final String NAMING_OSR_CLASS = "beldetia.naming.document.osr.Osr";
    private static final String NMR_CALCULATOR_CLASS = "beldetia.calculations.nmr.NMRCalculator";
    private static final String NMR_SPECTRUM_CLASS = "beldetia.calculations.nmr.NMRSpectrum";
    private static final String NMR_TAUTOMERCALCULATORDISPLAY_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
    private static final String NMRCALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.nmr.NMRCalculatorDisplay";
    private static final String NMRSOLVENT_DICTIONARY_CLASS = "beldetia.calculations.ui.nmr.solvents.NMRSolventDictionary";
    private static final String NORMALIZER_RULE_CLASS = "com.beldetia.zetor.plugins.rule.NormalizerRule";
    private static final String PASTE_ACTION_CLASS = "beldetia.marvin.swing.action.PasteAction";
    private static final String PHARMACOFORE_CLASS = "beldetia.descriptors.PharmacophoreFingerprint";
    private static final String PKAPLUGIN_CLASS = "beldetia.marvin.calculations.pKaPlugin";
    private static final String PMAPPER_CLASS = "beldetia.pharmacophore.PMapper";
    private static final String POPUPFORMSPACE_CLASS = "beldetia.marvin.space.gui.JMSpaceTreePopup";
    private static final String REACTANT_SEARCHER_CLASS = "com.beldetia.transformer.ReactantSearcher";
    private static final String REACTION_CLASS = "beldetia.reaction.Reaction";
    private static final String REACTIONSEARCH_CLASS = "beldetia.sss.search.ReactionSearch";
    private static final String REACTOR_STUB_CLASS = "beldetia.license.util.ReactorStub";
    private static final String RFGENERATOR_CLASS = "beldetia.descriptors.RFGenerator";
    private static final String MARKUSH_CHECKER_CLASS = "beldetia.enumeration.MarkushChecker";
    private static final String RGDECOMP_CLASS = "beldetia.sss.search.RGroupDecomposition";
    private static final String RING_ANALYZER_CLASS = "beldetia.calculations.RingAnalyzer";
    private static final String SEARCH_UTIL_CLASS = "beldetia.sss.search.SearchUtil";
    private static final String SKETCH_PANEL_CLASS = "beldetia.marvin.sketch.swing.SketchPanel";
    private static final String SMARTS_ENUMERATON_CLASS = "beldetia.marvin.io.formats.smiles.SmartsEnumeration";
    private static final String SOLUBILITY_ACTION_CLASS = "beldetia.marvin.sketch.swing.actions.calculation.SolubilityAction";
    private static final String SOLUBILITY_CALCULATOR_CLASS = "com.beldetia.calculations.solubility.SolubilityCalculator";
    private static final String SOLUBILITY_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.solubility.SolubilityCalculatorDisplay";
    private static final String STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.AbstractStandardizerAction";
    private static final String STRUCTURAL_FRAMEWORKS_PLUGIN_CLASS = "beldetia.marvin.calculations.StructuralFrameworksPlugin";
    private static final String SUBSTRUCTURE_CHECKER_CLASS = "beldetia.checkers.SubstructureChecker";
    private static final String TAUTOMER_CALCULATOR_DISPLAY_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerCalculatorDisplay";
    private static final String TAUTOMER_INFO_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerInfo";
    private static final String TAUTOMER_STANDARDIZER_ACTION_CLASS = "beldetia.standardizer.actions.TautomerizeAction";
    private static final String TAUTOMERTABLE_CLASS = "beldetia.calculations.ui.nmr.tautomers.TautomerTable";
    private static final String TRANSFORM_HANDLER_CLASS = "com.beldetia.transformer.TransformHandler";
    private static final String TRANSPORT_RECORD_TO_MOLECULE_RECORD_CLASS = "com.beldetia.jchem.indexing.server.config.TransportRecordToMoleculeRecord";
    private static final String VIEW_PANEL_CLASS = "beldetia.marvin.view.swing.ViewPanel";
    private static final String ZETOR_SERVICE_CLASS = "com.beldetia.jchem.indexing.server.ZetorService";

    /**
     * Marker for "no particular environment". implication() stores it as a null environment and
     * uses it to recognise self-grants that should be dropped.
     */
    private static final String INPUT_ENV = "$";


    /**
     * Set once from the factory argument, and it must be assigned before the constructor calls the
     * rule methods. When true, extra rules for test classes and stubs are added in
     * addAlwaysRules() and inside addReactorLicenseRules().
     */
    private final boolean addTestLicenses;

    /**
     * Maps each license name to its groups of grants. The inner key is the edition/environment
     * pair, and the list holds the granted licenses in insertion order with repeats kept. Each
     * list is created just before its first add, so no stored list is empty.
     */
    private final Map<String, Map<EditionAndEnvironment, List<String>>> implications = new HashMap<>();
    /**
     * Search-rate mode per license. A later put for the same license replaces the earlier one, so
     * call order decides the final value, as in addPlexusConnectLicenseRules.
     */
    private final Map<String, Ruleset.JChemSearchPerMin> jChemSearchPerMin = new HashMap<>();


    /**
     * Fills both maps eagerly. All always-rules sit under the "Free Plugin" key, and no product
     * method uses that license name, so the two phases never append to the same list.
     */
    private LicenseConverter(boolean addTestLicenses) {
        this.addTestLicenses = addTestLicenses;
        addAlwaysRules();
        addImplicationRules();
    }

    /**
     * Only entry point: builds a fresh converter and returns its ruleset. Passing true adds the
     * test-class rules. Each call repeats the whole build, so a caller that needs the ruleset
     * again should keep the result.
     */
    static Ruleset createRuleset(boolean addTestLicenses) {
        return new LicenseConverter(addTestLicenses).createRuleset();
    }

    /**
     * Turns each license's rule groups into a list of ImplicationRule. toMap cannot hit a
     * duplicate-key error here, because its keys come from an existing map. The search-rate map is
     * handed over as this instance's field, with no copy made here.
     */
    private Ruleset createRuleset() {
        return new Ruleset(
                implications.entrySet().stream().collect(Collectors.toMap(Map.Entry::getKey, e -> toImplicationRules(e.getValue()))),
                jChemSearchPerMin
        );
    }

    /**
     * Makes one ImplicationRule per distinct edition/environment pair. Example: "Reactor" with
     * test rules off yields two rules. One has editions "Professional,Unspecified Edition" with a
     * null environment and grants "Synthesizer". The other has the same editions with
     * REACTOR_CLASS and grants "Standardizer", "Structure Search" and every plugin. The order of
     * the rules follows HashMap iteration, so it is not stable.
     */
    private static List<Ruleset.ImplicationRule> toImplicationRules(Map<EditionAndEnvironment, List<String>> map) {
        return map.entrySet().stream()
                .map(e -> new Ruleset.ImplicationRule(e.getKey().inEditions(), e.getKey().inEnvironment(), e.getValue()))
                .toList();
    }

    /**
     * Free grants: each call stores an implication of the "Free Plugin" pseudo-license, keyed on
     * the given environment or class, with no edition limit. Calls for the same environment
     * collect into one list. For example, SKETCH_PANEL_CLASS gathers every loop plugin followed by
     * the explicit additions further down.
     */
    private void addAlwaysRules() {
        always(SOLUBILITY_CALCULATOR_DISPLAY_CLASS, "Solubility Plugin");
        always(NMRCALCULATOR_DISPLAY_CLASS, "NMR Predictor");
        always(NMRSOLVENT_DICTIONARY_CLASS, "NMR Predictor");
        always(TAUTOMER_INFO_CLASS, "NMR Predictor");
        always(TAUTOMER_CALCULATOR_DISPLAY_CLASS, "Isomers Plugin Group");
        always(DIPOLE_CALCULATOR_DISPLAY_CLASS, "Charge Plugin Group");
        always(ALIGNMENT_PLUGIN_CLASS, "MCES");

        // Both panel classes get every entry of LicenseGlobals.PLUGINS. The view panel skips
        // "Structure to Name" here, if that name is present, and gets it only through the explicit
        // always() call below.
        for (String plugin : LicenseGlobals.PLUGINS) {
            always(SKETCH_PANEL_CLASS, plugin);
            if (!plugin.equals("Structure to Name")) {
                always(VIEW_PANEL_CLASS, plugin);
            }
        }

        // These grants are added beside the loop. If a name is already in PLUGINS, it is appended
        // a second time, because the lists keep repeats.
        always(SKETCH_PANEL_CLASS, "Markush Enumeration Plugin");
        always(VIEW_PANEL_CLASS, "Markush Enumeration Plugin");
        always(SKETCH_PANEL_CLASS, "Structure to Name");
        always(MOL_EDITOR_CLASS, "Structure to Name");
        always(ATOM_INDEX_LABELLER_CLASS, "Structure to Name");
        always(VIEW_PANEL_CLASS, "Structure to Name");
        always(EDIT_MOLFILE_FRAME_CLASS, "Structure to Name");
        always(FREE_LOAD_SAVE_CLASS, "Structure to Name");
        always(ALIGNMENT_PLUGIN_DISPLAY_CLASS, "Structure to Name");
        always(MSPACE_PLUGIN_ALIGNMENT_CLASS, "Structure to Name");
        always(MARVIN_STRING_TRANSFERABLE, "Structure to Name");
        always(SKETCH_PANEL_CLASS, "Name to Structure");
        always(PASTE_ACTION_CLASS, "Name to Structure");
        always(EDIT_MOLFILE_FRAME_CLASS, "Name to Structure");
        always(MOLECULE_VIEWER_CLASS, "Name to Structure");
        always(FREE_LOAD_SAVE_CLASS, "Name to Structure");
        always(DND_HANDLER_CLASS, "Name to Structure");
        always(ALIGNMENT_PLUGIN_MOLFACTORY_CLASS, "Geometry Plugin Group");
        always(LOGP_PLUGIN_CLASS, "Isomers Plugin Group");
        always(GRAPHIC_SCENE_CLASS, "Charge Plugin Group");
        always(CHECKER_STATUSBAR_CLASS, "Structure Checker");
        always(EXPANSION_GRAPH_UTIL_CLASS, "Structure Checker");
        always(TAUTOMER_STANDARDIZER_ACTION_CLASS, "Isomers Plugin Group");
        always(TAUTOMERTABLE_CLASS, "Isomers Plugin Group");
        always(BCUT_CLASS, "HBDA Plugin");
        always(BCUT_CLASS, "Charge Plugin Group");
        always(BCUT_CLASS, "Isomers Plugin Group");
        always(PHARMACOFORE_CLASS, "HBDA Plugin");
        always(PHARMACOFORE_CLASS, "Protonation Plugin Group");
        always(PHARMACOFORE_CLASS, "Charge Plugin Group");
        always(PHARMACOFORE_CLASS, "Standardizer");
        always(PMAPPER_CLASS, "HBDA Plugin");
        always(PMAPPER_CLASS, "Protonation Plugin Group");
        always(PMAPPER_CLASS, "Charge Plugin Group");
        always(PMAPPER_CLASS, "Standardizer");
        always(PKAPLUGIN_CLASS, "Isomers Plugin Group");
        always(MAJORMICROSPECIESPLUGIN_CLASS, "Isomers Plugin Group");
        always(MAJORMICROSPECIESACCESSORPLUGIN_CLASS, "Protonation Plugin Group");
        always(NAME_TO_STRUCTURE_CONVERT_CLASS, "Structure Checker");
        // These grants use license environment names rather than classes as their environment, so
        // each is keyed on the environment name exactly as written.
        always(LICENSE_ENVIRONMENT_FOR_FREE_ISOMERS_INTERNAL_USAGE, "Isomers Plugin Group");
        always(SMARTS_ENUMERATON_CLASS, "Markush Enumeration Plugin");
        always(FREE_MARKUSH_ENUMERATION_FOR_INTERNAL_USE_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        always(STRUCTURE_SEARCH_FOR_INTERNAL_MOL_SEARCH_LICENSE_ENVIRONMENT, "Structure Search");
        always(MOLALIGNER_CLASS, "3D Alignment");
        // The class name is written inline instead of through a constant, and it is stored like
        // any other environment string.
        always("beldetia.marvin.space.gui.DockingForMSpace", "3D Alignment");
        always(ALIGNMENTFORMSPACE_CLASS, "3D Alignment");
        always(POPUPFORMSPACE_CLASS, "Structure Checker");
        always(REACTIONSEARCH_CLASS, "Reactor");
        always(LIBRARYMCS_CLASS, "Standardizer");
        always(LIBRARYMCS_CLASS, "MCES");
        always(LIBRARYMCS_BACKEND_CLASS, "MCES");
        always(MARKUSH_AROMATA_CLASS, "Markush Enumeration Plugin");
        always(MARKUSH_CHECKER_CLASS, "Markush Enumeration Plugin");
        always(RGDECOMP_CLASS, "Structure Search");
        always(MAX_CLIQUE_MCSBASED_MAPPER_MODULE_CLASS, "MCES");
        always(REACTOR_CLASS, "Automapper");
        always(REACTION_CLASS, "Automapper");
        always(MAP_ACTION_CLASS, "Automapper");
        always(MAP_REACTION_ACTION_CLASS, "Automapper");
        always(MAP_REACTION_FIXER_CLASS, "Automapper");
        always(RFGENERATOR_CLASS, "Automapper");
        always(TRANSFORM_HANDLER_CLASS, "Automapper");
        always(SEARCH_UTIL_CLASS, "Automapper");
        always(SKETCH_PANEL_CLASS, "Automapper");
        always(VIEW_PANEL_CLASS, "Automapper");
        always(SUBSTRUCTURE_CHECKER_CLASS, "Structure Search");
        always(REACTANT_SEARCHER_CLASS, "Structure Search");
        always(MDPARAMETERS_CLASS, "Standardizer");
        always(STRUCTURAL_FRAMEWORKS_PLUGIN_CLASS, "MCES");
        always(RING_ANALYZER_CLASS, "Geometry Plugin Group");
        always(JCHEM_SEARCH_CLASS, "Structure Search");
        always(JCHEM_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(MOL_SET_SEARCH_CLASS, "Structure Search");
        always(MOL_SET_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(MOL_SEARCH_CLASS, "Markush Enumeration Plugin");
        always(NAMING_OSR_CLASS, "Structure Checker");

        // Publication Licenses
        always(TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT, "JChem Base");

        // Plugins might get free due to other licensed environments
        always(TAYLOR_AND_FRANCIS_PUBLICATION_LICENSE_ENVIRONMENT, "Marvin Beans");

        // Grants of base licenses keyed on environment names. Together with the calls below,
        // INSTANT_JCHEM_LICENSE_ENVIRONMENT collects four targets into one list under the key with
        // null editions and that environment.
        always(JCHEM_ORACLE_CARTRIDGE_LICENSE_ENVIRONMENT, "JChem Base");
        always(BELDETIA_GUI_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Marvin Beans");
        // Instant JChem license environment
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "Marvin Beans");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "JChem Base");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "Structure Search");
        always(INSTANT_JCHEM_LICENSE_ENVIRONMENT, "MCES");
        always(KNIME_LICENSE_ENVIRONMENT, "Marvin Beans");

        //Solubility plugin
        always(FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS, "Structure Search");
        always(FRAGMENT_BASED_SOLUBILITY_CALCULATOR_CLASS, "Geometry Plugin Group");
        always(SOLUBILITY_CALCULATOR_CLASS, "Protonation Plugin Group");
        always(SOLUBILITY_ACTION_CLASS, "Solubility Plugin");



        // Test classes get grants only when the factory was called with true. A ruleset built with
        // false has no rules keyed on these two classes.
        if (addTestLicenses) {
            always(LICENSE_ENVIRONMENT_ACCEPTANCE_TEST_CLASS, "Reactor");
            always(NAME_LICENSER_TEST_CLASS, "Structure to Name");
        }


        always(ELEMENTAL_ANALYSIS_FACTORY_CLASS, "Markush Enumeration Plugin");


        always(MOLECULAR_FORMULAS_CLASS, "Markush Enumeration Plugin");
        // HERG_PREDICTOR_CLASS receives eleven licenses here, all merged into a single list under
        // its environment key in the order listed.
        always(HERG_PREDICTOR_CLASS, "Trainer Plugin");
        always(HERG_PREDICTOR_CLASS, "Partitioning Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Protonation Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Geometry Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Charge Plugin Group");
        always(HERG_PREDICTOR_CLASS, "Solubility Plugin");
        always(HERG_PREDICTOR_CLASS, "HBDA Plugin");
        always(HERG_PREDICTOR_CLASS, "Huckel Analysis Plugin");
        always(HERG_PREDICTOR_CLASS, "ECFP/FCFP");
        always(HERG_PREDICTOR_CLASS, "Structure Search");
        always(HERG_PREDICTOR_CLASS, "Standardizer");
        always(CNS_MPO_FUNCTION_CLASS, "Partitioning Plugin Group");
        always(CNS_MPO_FUNCTION_CLASS, "Protonation Plugin Group");
        always(CNS_MPO_FUNCTION_CLASS, "HBDA Plugin");
        always(BBB_FUNCTION_CLASS, "Protonation Plugin Group");
        always(BBB_FUNCTION_CLASS, "Geometry Plugin Group");
        always(BBB_FUNCTION_CLASS, "HBDA Plugin");

    }

    /**
     * Runs the product rule groups, each of which calls implication() for one or more license
     * names. Order matters only where two groups touch the same license: its lists then grow in
     * call order, and the later search-rate setting wins.
     */
    private void addImplicationRules() {
        addScreenLicenseRules();
        // Called with its own license name, so the helper's first, unrestricted grant is a
        // self-grant in "$" and is dropped. The same helper called later with other names keeps
        // that grant.
        addReactorLicenseRules("Reactor");
        addJKlustorLicenseRules();
        addStandardizerLicenseRules();

        addFragmenterLicenseRules();
        // The base helper gets INPUT_ENV here, so these granted licenses carry a null environment.
        // addIJCLicenseRules and addPlexusConnectLicenseRules reuse the same helper with specific
        // environments.
        addJChemBaseLicenseRules("JChem Base", INPUT_ENV);
        addJChemCartridgeLicenseRules();
        addPostgresCartridgeLicenseRules();
        addMolsearchLicenseRules();

        addAlignmentLicenseRules();


        addIJCLicenseRules("Instant JChem");


        // Each bundle method passes its own name down the chain of smaller bundles. The larger
        // bundle's license therefore collects the grants of every smaller level as well.
        addIJCStructuralBundleLicenseRules("IJC Structural Bundle");
        addIJCMedicinalChemistryBundleLicenseRules("IJC Medicinal Chemistry Bundle");
        addIJCComputationalChemistryBundleLicenseRules();

        addJChemForExcelLicenseRules();
        addJChemForOfficeLicenseRules("JChem for Office");
        addJChemForOfficeLiteLicenseRules("JChem for Office Lite");
        addMarkushSearchLicenseRules();
        addStructuralCalculationsLicenseRules();
        addCalculationsPackLicenseRules();
        addJChemForSharePointLicenseRules();
        addJChemForSharePointSearchLicenseRules();
        addChemLocatorPersonalLicenseRules();
        addChemLocatorServerLicenseRules();
        addDocumentToStructureLicenseRules();
        addScreen3DLicenseRules();
        addECFP_FCFPLicenseRules();
        addMolecularDescriptorLicenseRules();
        addRegistrationSystemLicenseRules();
        addNMRLicenseRules();
        addMarkushEditorLicenseRules();
        addChemCuratorCompoundLicenseRules();
        addChemCuratorFullLicenseRules();

        addNameToStructureLicenseRules();
        addBiomoleculeToolkitLicenseRules();
        addPlexusConnectLicenseRules("Plexus Connect");
        addPlexusRegistrationLicenseRules();
        addPlexusDesignLicenseRules();
        addPlexusAnalysisLicenseRules();
        addMarvinJSLicenseRules();
        addOverlapLicenseRules();
        addComplianceCheckerLicenseRules();
        addJChemMicroservicesLicenseRules();
        addJChemMicroservicesDbLicenseRules();
        addJChemMicroservicesMarkushLicenseRules();
        addJChemMicroservicesStructureCheckerLicenseRules();
        addJChemMicroservicesReactorLicenseRules();
        addChoralLicenseRules();
        addNeo4jLicenseRules();
        addHtsLicenseRules();
        addJC4OBasicBundleLicenseRules("JC4O Basic Bundle");
        addJC4OStructuralBundleLicenseRules("JC4O Structural Bundle");
        addJC4OMedicinalBundleLicenseRules("JC4O Medicinal Chemistry Bundle");
        addJC4ODiscoveryBundleLicenseRules();
        addMarvinPresenterBundleLicenseRules();
        addMarvinForOfficeBundleLicenseRules();
        addChemistryForOfficeBundleLicenseRules();
        addMarvinProLicenseRules();
        addTrainerPluginLicenseRules();
    }


    private void addMarvinJSLicenseRules() {
        implication("Marvin for JavaScript", INPUT_ENV, "Automapper");
    }

    private void addChemCuratorCompoundLicenseRules() {
        addChemCuratorCommonLicenseRules("ChemCurator Compound");
    }

    /**
     * Adds one extra grant before the shared set, so this license's list under
     * CHEM_CURATOR_LICENSE_ENVIRONMENT starts with "Markush Editor" and is followed by the ten
     * common targets.
     */
    private void addChemCuratorFullLicenseRules() {
        implication("ChemCurator Full", CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Editor");
        addChemCuratorCommonLicenseRules("ChemCurator Full");
    }

    /**
     * Ten grants, all in CHEM_CURATOR_LICENSE_ENVIRONMENT, appended to the caller's list for that
     * environment.
     */
    private void addChemCuratorCommonLicenseRules(String license) {
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure Checker");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Markush Search");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "MCES");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "HBDA Plugin");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Structure to Name");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Name to Structure");
        implication(license, CHEM_CURATOR_LICENSE_ENVIRONMENT, "Document to Structure");
    }

    /**
     * The environment here is a class name, so the rule is keyed on
     * IUPAC_NUMBERING_GENERATOR_CLASS instead of the null environment.
     */
    private void addNameToStructureLicenseRules() {
        implication("Name to Structure", IUPAC_NUMBERING_GENERATOR_CLASS, "Structure to Name");
    }

    private void addScreen3DLicenseRules() {
        implication("3D Screen", INPUT_ENV, "3D Alignment");
        implication("3D Screen", INPUT_ENV, "MCES");
        implication("3D Screen", INPUT_ENV, "Geometry Plugin Group");
    }

    private void addScreenLicenseRules() {
        implication("Screen", INPUT_ENV, "Optimize Metrics");
    }


    /**
     * Shared reactor rule set, also called with other license names by addPlexusDesignLicenseRules
     * and addJChemMicroservicesReactorLicenseRules. The plain "$" grant has no edition limit; all
     * the other grants require one of two editions.
     */
    private void addReactorLicenseRules(String license) {
        implication(license, INPUT_ENV, "Reactor");
        // implication() joins these into the single edition string "Professional,Unspecified
        // Edition", which becomes part of the grouping key. A list in a different order would form
        // a separate group.
        List<String> editions = List.of("Professional", "Unspecified Edition");
        implication(license, editions, INPUT_ENV, "Synthesizer");
        implication(license, editions, REACTOR_CLASS, "Standardizer");
        implication(license, editions, REACTOR_CLASS, "Structure Search");
        // Stub classes get edition-limited grants only when test licenses are requested. Each stub
        // forms its own key next to REACTOR_CLASS.
        if (addTestLicenses) {
            implication(license, editions, CARTRIDGE_STUB_CLASS, "Reactor");
            implication(license, editions, REACTOR_STUB_CLASS, "Structure Search");
        }

        // Every plugin is granted within REACTOR_CLASS for the two editions. They are appended
        // after "Standardizer" and "Structure Search" in the same list.
        for (String plugin : LicenseGlobals.PLUGINS) {
            implication(license, editions, REACTOR_CLASS, plugin);
        }
    }

    /**
     * The first two grants have no edition limit and share the null/null group. The last three
     * need edition "Standard" and form their own group, so this license yields two rules.
     */
    private void addJKlustorLicenseRules() {
        implication("JKlustor", INPUT_ENV, "Molecular Descriptors");
        implication("JKlustor", INPUT_ENV, "MCES");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Pharmacophore Recognition");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Library MCS");
        implication("JKlustor", List.of("Standard"), INPUT_ENV, "Structure Search");
    }

    /**
     * Two grants are keyed on STANDARDIZER_ACTION_CLASS and share one list, while "Automapper"
     * goes to the null-environment group.
     */
    private void addStandardizerLicenseRules() {
        implication("Standardizer", STANDARDIZER_ACTION_CLASS, "Structure Search");
        implication("Standardizer", STANDARDIZER_ACTION_CLASS, "Isomers Plugin Group");
        implication("Standardizer", INPUT_ENV, "Automapper");
    }

    private void addNMRLicenseRules() {
        implication("NMR Predictor", NMR_CALCULATOR_CLASS, "Geometry Plugin Group");
        implication("NMR Predictor", NMR_SPECTRUM_CLASS, "Geometry Plugin Group");
        implication("NMR Predictor", TAUTOMER_CALCULATOR_DISPLAY_CLASS, "Isomers Plugin Group");
    }


    private void addFragmenterLicenseRules() {
        implication("Fragmenter", INPUT_ENV, "Structure Search");
    }

    private void addMolsearchLicenseRules() {
        implication("Structure Search", INPUT_ENV, "MCES");
        implication("Structure Search", INPUT_ENV, "Marvin Beans");
    }

    private void addAlignmentLicenseRules() {
        implication("3D Alignment", INPUT_ENV, "MCES");
        implication("3D Alignment", INPUT_ENV, "Geometry Plugin Group");
    }

    /**
     * Grants every entry of LicensePackages.JCHEM_BASE_LICENSES in env and sets the search-rate
     * mode to AS_SPECIFIED_IN_LICENSE for license. A caller that wants another mode must set it
     * after this call returns.
     */
    private void addJChemBaseLicenseRules(String license, String env) {
        LicensePackages.JCHEM_BASE_LICENSES.forEach(l -> implication(license, env, l));
        jchemSearchPerMinRule(license, Ruleset.JChemSearchPerMin.AS_SPECIFIED_IN_LICENSE);
    }

    private void addRegistrationSystemLicenseRules() {
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "JChem Base");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Structure Checker");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Registration System", COMPREG_LICENSE_ENVIRONMENT, "Isomers Plugin Group");
        // The registration license gets an unlimited search rate. No other method here sets a mode
        // for this license name, so this value stands.
        jchemSearchPerMinRule("Registration System", Ruleset.JChemSearchPerMin.UNLIMITED);
    }

    private void addJChemCartridgeLicenseRules() {
        implication("JChem Cartridge", INPUT_ENV, "Structure Search");
        implication("JChem Cartridge", INPUT_ENV, "Automapper");
        implication("JChem Cartridge", INPUT_ENV, "MCES");
    }

    /**
     * Mixes one environment-scoped grant with the pylon set under INPUT_ENV. The pylon license
     * itself therefore lands in the null-environment group, while the class-scoped grants get
     * their own keys.
     */
    private void addPostgresCartridgeLicenseRules() {
        implication("Postgres Cartridge", JCHEM_POSTGRES_CARTRIDGE_LICENSE_ENVIRONMENT, "Geometry Plugin Group");
        grantPylonLicenses("Postgres Cartridge", INPUT_ENV);
    }

    private void addJChemForExcelLicenseRules() {
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "MCES");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication("JChem for Excel", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "BeldeTia .NET API");
    }

    /**
     * Called directly and from the bundle methods with the bundle's name. When license equals the
     * first target, that grant is a self-grant in "$" and is dropped; bundle names keep it.
     */
    private void addJChemForOfficeLicenseRules(String license) {
        // The technical set below is keyed on JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, whereas these
        // two product grants go into the null-environment group.
        implication(license, INPUT_ENV, "JChem for Office");
        implication(license, INPUT_ENV, "JChem for Excel");
        LicensePackages.JCHEM_FOR_OFFICE_TECHNICAL_LICENSES.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Bundles nest: each level grants its own bundle name, calls the next smaller level with the
     * same license, and then adds its own technical set. For the basic bundle itself, the first
     * grant is dropped as a self-grant; for a larger bundle it stays as a grant of the basic
     * bundle.
     */
    private void addJC4OBasicBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Basic Bundle");
        addJChemForOfficeLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_BASIC_BUNDLE_TECHNICAL_LICENSES.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Example for the structural bundle: its own self-grant is dropped, and the basic step grants
     * the basic bundle plus the office licenses. Both technical sets and
     * STRUCTURAL_CALCULATIONS_IMPLICATIONS then land under JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT,
     * with repeats kept if the sets overlap.
     */
    private void addJC4OStructuralBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Structural Bundle");
        addJC4OBasicBundleLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_STRUCTURAL_BUNDLE_TECHNICAL_LICENSES.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
        LicensePackages.STRUCTURAL_CALCULATIONS_IMPLICATIONS.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    private void addJC4OMedicinalBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "JC4O Medicinal Chemistry Bundle");
        addJC4OStructuralBundleLicenseRules(license);
        LicensePackages.JCHEM_FOR_OFFICE_MEDICINAL_CHEMISTRY_BUNDLE_TECHNICAL_LICENSES.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Top of the chain, with no self-grant line of its own. On top of the medicinal chain it
     * grants "Synthesizer" with no environment, plus "Standardizer", "Structure Search" and the
     * calculator plugins within REACTOR_CLASS. It does so without the edition limits that
     * addReactorLicenseRules applies.
     */
    private void addJC4ODiscoveryBundleLicenseRules() {
        addJC4OMedicinalBundleLicenseRules("JC4O Discovery Bundle");
        LicensePackages.JCHEM_FOR_OFFICE_DISCOVERY_BUNDLE_TECHNICAL_LICENSES.forEach(l -> implication("JC4O Discovery Bundle", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
        implication("JC4O Discovery Bundle", INPUT_ENV, "Synthesizer");
        implication("JC4O Discovery Bundle", REACTOR_CLASS, "Standardizer");
        implication("JC4O Discovery Bundle", REACTOR_CLASS, "Structure Search");
        addCalculatorPlugins("JC4O Discovery Bundle", REACTOR_CLASS);
    }


    /**
     * The bundle name is passed to the lite helper, so this bundle also grants the lite license
     * itself in the null environment.
     */
    private void addMarvinPresenterBundleLicenseRules() {
        implication("Marvin Presenter Bundle", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLiteLicenseRules("Marvin Presenter Bundle");
    }

    private void addMarvinForOfficeBundleLicenseRules() {
        implication("Marvin for Office Bundle", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLicenseRules("Marvin for Office Bundle");
    }

    private void addChemistryForOfficeBundleLicenseRules() {
        implication("Chemistry for Office", INPUT_ENV, "Marvin Beans");
        addJChemForOfficeLicenseRules("Chemistry for Office");
        LicensePackages.CHEMISTRY_FOR_OFFICE_BUNDLE_TECHNICAL_LICENSES.forEach(l -> implication("Chemistry for Office", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    private void addJChemForOfficeLiteLicenseRules(String license) {
        implication(license, INPUT_ENV, "JChem for Office Lite");
        LicensePackages.JCHEM_FOR_OFFICE_LITE_TECHNICAL_LICENSES.forEach(l -> implication(license, JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, l));
    }

    /**
     * Targets come from LicensePackages.getImplicatedLicenses. If that list contains the license's
     * own name, that self-grant is dropped.
     */
    private void addMarvinProLicenseRules() {
        LicensePackages.getImplicatedLicenses("Marvin Pro").forEach(l -> implication("Marvin Pro", INPUT_ENV, l));
    }

    /**
     * Grants the product name, then the base set scoped to INSTANT_JCHEM_LICENSE_ENVIRONMENT, with
     * AS_SPECIFIED_IN_LICENSE as the search-rate mode. When license is the product name itself,
     * the first grant is dropped as a self-grant.
     */
    private void addIJCLicenseRules(String license) {
        implication(license, INPUT_ENV, "Instant JChem");
        addJChemBaseLicenseRules(license, INSTANT_JCHEM_LICENSE_ENVIRONMENT);
    }

    /**
     * Nested like the office bundles. Each larger bundle's rules include the smaller bundle names,
     * the base set in the product environment and every smaller technical list, all under the
     * larger license's name.
     */
    private void addIJCStructuralBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "IJC Structural Bundle");
        addIJCLicenseRules(license);
        LicensePackages.IJC_STRUCTURAL_LICENSES.forEach(l -> implication(license, INPUT_ENV, l));
    }

    private void addIJCMedicinalChemistryBundleLicenseRules(String license) {
        implication(license, INPUT_ENV, "IJC Medicinal Chemistry Bundle");
        addIJCStructuralBundleLicenseRules(license);
        LicensePackages.IJC_MEDICINAL_CHEMISTRY_LICENSES.forEach(l -> implication(license, INPUT_ENV, l));
    }

    private void addIJCComputationalChemistryBundleLicenseRules() {
        // This is a self-grant in "$", so the line adds nothing; the bundle's grants come from the
        // calls that follow it.
        implication("IJC Computational Chemistry Bundle", INPUT_ENV, "IJC Computational Chemistry Bundle");
        addIJCMedicinalChemistryBundleLicenseRules("IJC Computational Chemistry Bundle");
        LicensePackages.IJC_COMPUTATIONAL_CHEMISTRY_LICENSES.forEach(l -> implication("IJC Computational Chemistry Bundle", INPUT_ENV, l));
    }

    private void addMarkushSearchLicenseRules() {
        implication("Markush Search", INPUT_ENV, "Markush Enumeration Plugin");
        implication("Markush Search", INPUT_ENV, "Structure Search");
        implication("Markush Search", INPUT_ENV, "MCES");
    }

    private void addStructuralCalculationsLicenseRules() {
        LicensePackages.getImplicatedLicenses("Structural Calculations").forEach(l -> implication("Structural Calculations", INPUT_ENV, l));
    }

    /**
     * "Standardizer" and all the calculator plugins share one list scoped to
     * JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT.
     */
    private void addCalculationsPackLicenseRules() {
        implication("Calculations Pack", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT, "Standardizer");
        addCalculatorPlugins("Calculations Pack", JCHEM_FOR_OFFICE_LICENSE_ENVIRONMENT);
    }

    /**
     * Plugins are granted only within ECFP_CLASS, so they land in a class-keyed group and not in
     * the null environment.
     */
    private void addECFP_FCFPLicenseRules() {
        addCalculatorPlugins("ECFP/FCFP", ECFP_CLASS);
    }

    private void addMolecularDescriptorLicenseRules() {
        implication("Molecular Descriptors", INPUT_ENV, "Pharmacophore Recognition");
        implication("Molecular Descriptors", INPUT_ENV, "Structure Search");
    }

    private void addJChemForSharePointLicenseRules() {
        implication("JChem for SharePoint", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for SharePoint", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "MCES");

    }

    /**
     * Compared with addJChemForSharePointLicenseRules, this license also grants the base license
     * and sets an unlimited search rate.
     */
    private void addJChemForSharePointSearchLicenseRules() {
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "Structure Search");
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "MCES");
        implication("JChem for SharePoint Search", JCHEM_FOR_SHARE_POINT_LICENSE_ENVIRONMENT, "JChem Base");
        jchemSearchPerMinRule("JChem for SharePoint Search", Ruleset.JChemSearchPerMin.UNLIMITED);
    }

    private void addChemLocatorPersonalLicenseRules() {
        addChemLocatorLicenses("ChemLocator Personal");
    }

    /**
     * Shared by the personal and server variants. Each gets the same seven grants in
     * CHEM_LOCATOR_LICENSE_ENVIRONMENT and an unlimited search rate under its own name.
     */
    private void addChemLocatorLicenses(String license) {
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "MCES");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "JChem Base");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Document to Structure");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Name to Structure");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "Structure to Name");
        implication(license, CHEM_LOCATOR_LICENSE_ENVIRONMENT, "JChem for Office Java API");
        jchemSearchPerMinRule(license, Ruleset.JChemSearchPerMin.UNLIMITED);
    }

    private void addChemLocatorServerLicenseRules() {
        addChemLocatorLicenses("ChemLocator Server");
    }

    private void addDocumentToStructureLicenseRules() {
        implication("Document to Structure", INPUT_ENV, "Name to Structure");
    }

    /**
     * Nine grants in MARKUSH_EDITOR_LICENSE_ENVIRONMENT. Compared with the curator common set, it
     * adds "Standardizer" and leaves out the name-to-structure and document targets.
     */
    private void addMarkushEditorLicenseRules() {
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Marvin Beans");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure Checker");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Markush Search");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "MCES");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "HBDA Plugin");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Markush Editor", MARKUSH_EDITOR_LICENSE_ENVIRONMENT, "Structure to Name");
    }

    private void addBiomoleculeToolkitLicenseRules() {
        implication("Biomolecule Toolkit", INPUT_ENV, "Marvin Applets");
        implication("Biomolecule Toolkit", INPUT_ENV, "JChem Base");
        implication("Biomolecule Toolkit", INPUT_ENV, "Structure Search");
        jchemSearchPerMinRule("Biomolecule Toolkit", Ruleset.JChemSearchPerMin.UNLIMITED);
    }

    /**
     * Base for the registration, design and analysis variants, which call it with their own names.
     * Grants land both in the null environment and in PLEXUS_SUITE_LICENSE_ENVIRONMENT.
     */
    private void addPlexusConnectLicenseRules(String license) {
        implication(license, INPUT_ENV, "Plexus Connect");
        implication(license, INPUT_ENV, "Instant JChem");
        addJChemBaseLicenseRules(license, PLEXUS_SUITE_LICENSE_ENVIRONMENT);
        // This must follow addJChemBaseLicenseRules, which sets AS_SPECIFIED_IN_LICENSE; this put
        // overwrites that value with UNLIMITED. If the two lines were swapped, every license built
        // here would end with the license-specified rate.
        jchemSearchPerMinRule(license, Ruleset.JChemSearchPerMin.UNLIMITED);
    }

    private void addPlexusRegistrationLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Registration");
    }

    /**
     * Layers the calculator plugins and the reactor rules on top of the connect set. The reactor
     * helper's first grant is kept here as a plain grant of "Reactor", because the names differ.
     * Its edition-limited groups are added under this license.
     */
    private void addPlexusDesignLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Design");
        addCalculatorPlugins("Plexus Design", PLEXUS_SUITE_LICENSE_ENVIRONMENT);
        implication("Plexus Design", "", "Markush Enumeration Plugin");
        addReactorLicenseRules("Plexus Design");
    }

    /**
     * Every plugin except "Markush Enumeration Plugin" is granted in
     * PLEXUS_SUITE_LICENSE_ENVIRONMENT. They are appended to the list that the connect rules
     * already started for that environment.
     */
    private void addPlexusAnalysisLicenseRules() {
        addPlexusConnectLicenseRules("Plexus Analysis");
        for (String plugin : LicenseGlobals.PLUGINS) {
            if (!plugin.equals("Markush Enumeration Plugin")) {
                implication("Plexus Analysis", PLEXUS_SUITE_LICENSE_ENVIRONMENT, plugin);
            }
        }
    }

    private void addOverlapLicenseRules() {
        implication("Overlap", INPUT_ENV, "MadFast");
    }

    private void addComplianceCheckerLicenseRules() {
        implication("Compliance Checker", COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT, "ECFP/FCFP");
        // Adds eleven more grants to the same environment list that holds the grant on the line
        // above.
        grantCCRelatedLicenses("Compliance Checker", COMPLIANCE_CHECKER_LICENSE_ENVIRONMENT);
    }

    private void addHtsLicenseRules() {
        // A self-grant scoped to an environment is kept, because the filter in implication() drops
        // only self-grants made with INPUT_ENV.
        implication("HTS Code Generator", HTS_LICENSE_ENVIRONMENT, "HTS Code Generator");
        implication("HTS Code Generator", HTS_LICENSE_ENVIRONMENT, "Structural Frameworks Plugin");
        grantCCRelatedLicenses("HTS Code Generator", HTS_LICENSE_ENVIRONMENT);
    }

    /**
     * Shared set for the compliance and code-generator licenses. Every grant is keyed on the
     * caller's environment, so they all join one list per license.
     */
    private void grantCCRelatedLicenses(String license, String environment) {
        implication(license, environment, "Standardizer");
        implication(license, environment, "Markush Enumeration Plugin");
        implication(license, environment, "Structure to Name");
        implication(license, environment, "Name to Structure");
        implication(license, environment, "Structure to Name");
        implication(license, environment, "Structure Search");
        implication(license, environment, "Markush Search");
        implication(license, environment, "Web Services Server");
        implication(license, environment, "Structure Checker");
        implication(license, environment, "JChem for Excel");
        implication(license, environment, "Marvin for JavaScript");
    }

    /**
     * For each module, License.canonicalNameWithModule builds a license name that is granted to
     * itself within JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT. That environment is not INPUT_ENV, so
     * these self-grants are kept.
     */
    private void addJChemMicroservicesLicenseRules() {
        implication("JChem Microservices", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "JChem Microservices");
        implication("JChem Microservices", INPUT_ENV, "JChem Microservices Base");
        for (String module : LicenseGlobals.MODULES) {
            String license = License.canonicalNameWithModule("JChem Microservices", module);
            implication(license, JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, license);
        }
        // The DB module license gets the same four grants that grantPylonLicenses would add with
        // INPUT_ENV: the pylon license in the null environment, plus the standardizer and search
        // grants keyed on three classes.
        String jwsDb = License.canonicalNameWithModule("JChem Microservices", "JWS DB");
        implication(jwsDb, INPUT_ENV, "JChem Pylon");
        implication(jwsDb, NORMALIZER_RULE_CLASS, "Standardizer");
        implication(jwsDb, TRANSPORT_RECORD_TO_MOLECULE_RECORD_CLASS, "Standardizer");
        implication(jwsDb, ZETOR_SERVICE_CLASS, "Structure Search");
    }

    /**
     * The pylon set here is scoped to the microservices environment, so the pylon grant joins that
     * environment's list. The three class-keyed grants are the same as for other callers.
     */
    private void addJChemMicroservicesDbLicenseRules() {
        implication("JChem Microservices DB", INPUT_ENV, "JChem Microservices");
        implication("JChem Microservices DB", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "JChem Microservices DB");
        grantPylonLicenses("JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT);
        implication("JChem Microservices DB", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Structure Search");
    }

    private void addJChemMicroservicesMarkushLicenseRules() {
        implication("JChem Microservices Markush Enumeration", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices Markush Enumeration", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Markush Enumeration Plugin");
        implication("JChem Microservices Markush Enumeration", JCHEM_MICROSERVICES_LICENSE_ENVIRONMENT, "Structure Search");
    }

    private void addJChemMicroservicesStructureCheckerLicenseRules() {
        implication("JChem Microservices Structure Checker", INPUT_ENV, "JChem Microservices Structure Checker");
        implication("JChem Microservices Structure Checker", INPUT_ENV, "JChem Microservices Base");
        implication("JChem Microservices Structure Checker", INPUT_ENV, "Structure Checker");
    }

    /**
     * The reactor rule set runs under this license name, so the first reactor grant is kept as a
     * plain "Reactor" grant, next to the edition-limited groups.
     */
    private void addJChemMicroservicesReactorLicenseRules() {
        implication("JChem Microservices Reactor", INPUT_ENV, "JChem Microservices Base");
        addReactorLicenseRules("JChem Microservices Reactor");
    }

    private void addChoralLicenseRules() {
        // A self-grant in a named environment, which is kept for the same reason as other
        // environment-scoped self-grants.
        implication("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT, "JChem Choral");
        implication("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT, "Geometry Plugin Group");
        grantPylonLicenses("JChem Choral", JCHEM_CHORAL_LICENSE_ENIVRONMENT);
    }

    private void addNeo4jLicenseRules() {
        // Kept as an environment-scoped self-grant. The next grant and the pylon grant share this
        // environment's list.
        implication("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT, "JChem Neo4j");
        implication("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT, "JChem Microservices DB");
        grantPylonLicenses("JChem Neo4j", JCHEM_NEO4J_LICENSE_ENIVRONMENT);
    }

    /**
     * The calculator plugins and five more licenses all share one list under
     * TRAINER_PLUGIN_LICENSE_ENVIRONMENT, with the plugins first.
     */
    private void addTrainerPluginLicenseRules() {
        addCalculatorPlugins("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT);
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "ECFP/FCFP");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Structure Search");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "MadFast");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Standardizer");
        implication("Trainer Plugin", TRAINER_PLUGIN_LICENSE_ENVIRONMENT, "Marvin for JavaScript");
    }






    /**
     * The pylon grant goes to env, but the standardizer and search grants always go to the three
     * fixed classes, whatever env is. Every caller therefore gets identical class-keyed groups
     * under its own license.
     */
    private void grantPylonLicenses(String license, String env) {
        implication(license, env, "JChem Pylon");
        implication(license, NORMALIZER_RULE_CLASS, "Standardizer");
        implication(license, TRANSPORT_RECORD_TO_MOLECULE_RECORD_CLASS, "Standardizer");
        implication(license, ZETOR_SERVICE_CLASS, "Structure Search");
    }

    /**
     * Grants every entry of LicenseGlobals.PLUGINS in env. An entry equal to license would be
     * dropped as a self-grant only when env is INPUT_ENV.
     */
    private void addCalculatorPlugins(String license, String env) {
        for (String plugin : LicenseGlobals.PLUGINS) {
            implication(license, env, plugin);
        }
    }

    /**
     * Free grants are ordinary implications of the pseudo-license "Free Plugin", with no edition
     * limit.
     */
    private void always(String inEnvironment, String implicates) {
        implication("Free Plugin", inEnvironment, implicates);
    }

    /**
     * Form without editions: the empty list becomes a null edition field in the key.
     */
    private void implication(String license, String inEnvironment, String implicates) {
        implication(license, List.of(), inEnvironment, implicates);
    }

    private void implication(String license, List<String> inEditions, String inEnvironment, String implicates) {
        // Throws NullPointerException on a null license or environment before anything is
        // recorded, so no partial entry is left behind.
        Objects.requireNonNull(license);
        Objects.requireNonNull(inEnvironment);

        // Avoid self-implications
        if (Objects.equals(license, implicates) && INPUT_ENV.equals(inEnvironment)) {
            return;
        }

        // Free Plugin is never granted as an implication
        if ("Free Plugin".equals(implicates)) {
            return;
        }

        // Example: editions ["Professional", "Unspecified Edition"] with "$" become the key
        // ("Professional,Unspecified Edition", null), and no editions with REACTOR_CLASS become
        // (null, REACTOR_CLASS). Records compare by value, so equal pairs reuse one list.
        EditionAndEnvironment ee = new EditionAndEnvironment(inEditions.isEmpty() ? null : String.join(",", inEditions),
                                                             INPUT_ENV.equals(inEnvironment) ? null : inEnvironment);
        // Both levels are created lazily, and a list is created only just before its first add.
        // The early returns above therefore never leave behind an empty map or list.
        implications.computeIfAbsent(license, k -> new HashMap<>())
                .computeIfAbsent(ee, k -> new ArrayList<>())
                .add(implicates);
    }

    /**
     * Plain overwrite: the last call for a license decides its mode.
     */
    private void jchemSearchPerMinRule(String license, Ruleset.JChemSearchPerMin limit) {
        jChemSearchPerMin.put(license, limit);
    }

    /**
     * Grouping key: record equality puts calls with the same edition string and environment into
     * one list. A null field stands for an empty edition list or for INPUT_ENV.
     */
    private record EditionAndEnvironment(String inEditions, String inEnvironment) {
    }
}
