/*
 * Runs one reaction over a fixed list of reactants and hands out product sets one per call. The
 * constructor builds a chain of result enumerators around a ReactionPerformer, adding a ratio
 * handler and a fused-reaction enumerator only when the options ask for them. react() pulls from
 * the outermost enumerator until that enumerator returns null or the configured cap is reached.
 * Only for the REACTION result type does it map atoms and mark reaction centers on each result.
 * Static helpers prepare reactants before a task exists, run a task to exhaustion and run a single
 * substructure search.
 */
package beldetia.reaction;

import beldetia.license.HasSpecialLicenseRule;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.standardizer.Standardizer;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import com.beldetia.search.AromatizationMethod;
import com.beldetia.search.SimpleSearcher;
import com.beldetia.search.SimpleSearcherFactory;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.RandomAccess;

/**
 * A non-threadsafe class that wraps the reaction result enumerator built for the given
 * reactants, and has {@link #react()} method to fetch the next product set.
 *
 */
@HasSpecialLicenseRule
final class ReactorTask {
    /**
     * Combined with the one-based reactant index to name the single standardizer group made
     * active, e.g. index 0 gives "reactant1".
     */
    private static final String REACTANT_STANDARDIZER_TASK_GROUP_PREFIX = "reactant";


    private final ReactionPerformer performer;
    private final ReactionResultEnumerator rre;
    private final List<Reactant> reactants;
    private final ReactorConfig config;
    /**
     * The only mutable state. It is raised before the enumerator is called, so a call that gets
     * null from the enumerator still counts. It drives both the product-set cap and the first-call
     * test for unsuccessful reactions.
     */
    private int returnedProductSets = 0;


    ReactorTask(final List<Reactant> reactants, final ReactorConfig config)
            throws ReactionException {
        this.config = config;
        this.reactants = List.copyOf(reactants);
        performer = new ReactionPerformer(reactants, config);
        // Wrapping order matters: the ratio handler wraps the performer, and the fused enumerator
        // wraps whatever came before. Fused results therefore see ratio-adjusted sets. The
        // performer is also kept on its own, so getReactionMap reads it directly.
        ReactionResultEnumerator rre = performer;
        if (config.getOptions().getRatio().isPresent()) {
            rre = ReactantRatioHandlerEnumerator.create(rre, reactants, config);
        }
        if (config.getOptions().getResultType() == ReactorOptions.ResultType.FUSED_REACTION) {
            rre = new FusedReactionEnumerator(rre, reactants, config);
        }
        this.rre = rre;
    }

    void resetNumberOfReturnedProductSets() {
        returnedProductSets = 0;
    }

    List<Reactant> getReactants() {
        return reactants;
    }

    AdvancedReactor.ProductSet react() throws ReactionException {
        final ReactorOptions options = config.getOptions();
        // With a cap of 3, calls 1 to 3 reach the enumerator and call 4 returns null without
        // touching it. The counter can be cleared with resetNumberOfReturnedProductSets.
        if (returnedProductSets < options.getMaxNumberOfProductSets()) {
            ++returnedProductSets;
            final List<Molecule> result = rre.react();
            if (result != null) {
                // Cached molecule info is cleared before the atoms are mapped or marked.
                ReactionUtil.clearCachedInfo(result);
                if (options.getResultType() == ReactorOptions.ResultType.REACTION) {
                    if (options.isMappingResult()) { mapOutputReactions(result); }
                    if (options.isReactionCenterMarkEnabled()) { markReactionCenter(result); }
                }
                return new ProductSetImpl(result);
            } else if (options.validateShowUnsuccessfulReactionsOption()
                    && returnedProductSets == 1) {
                // return the reactants as products
                List<Molecule> emptyResult = EqualableProductSet
                        .createProductSet(ReactionUtil.unwrap(reactants, false),
                                null, null, ReactorOptions.DuplicateFiltering.NONE)
                        .getResultAsMoleculeList();
                // Reached only when the very first call yields nothing and the show-unsuccessful
                // option applies, which needs the REACTION or FUSED_REACTION type. Later calls see
                // a count above 1 and return null, so at most one such set is produced. The set is
                // built from the reactants with duplicate filtering turned off.
                return new ProductSetImpl(emptyResult);
            }
        }
        return null;
    }

    private void mapOutputReactions(final List<Molecule> rxns) {
        for (final Molecule mol : rxns) {
            final RxnMolecule rxn = RxnMolecule.getReaction(mol);
            // The map comes from the outermost enumerator of the chain, not directly from the
            // performer, and is applied in the configured output style.
            ReactorUtil.mapReaction(rre.getReactionMap(),
                    rxn.getReactants(),
                    rxn.getProducts(),
                    config.getOptions().getOutputReactionMappingStyle());
        }
    }

    private void markReactionCenter(final List<Molecule> rxns) {
        for (final Molecule mol : rxns) {
            final RxnMolecule rxn = RxnMolecule.getReaction(mol);
            ReactorUtil.markReactionCenter(rre.getReactionMap(), rxn);
        }
    }

    Map<MolAtom, AtomIdentifier> getReactionMap() {
        return performer.getReactionMap();
    }

    static Reactant.ThreadsafeReactant preprocessReactant(final int index,
                                                          final Molecule originalReactant,
                                                          final ReactorConfig config)
            throws ReactionException {
        // Standardization and hit search work on a clone. The untouched original is kept next to
        // the clone in the returned reactant.
        Molecule clone = originalReactant.clone();
        standardizeReactant(index, clone, config);
        List<HitData> hitData = new ReactantPreprocessor(index, clone, config).run();
        // Returns null for a reactant with no hits unless unsuccessful reactions are to be shown,
        // so callers must handle null.
        return (hitData.isEmpty() && !config.getOptions().validateShowUnsuccessfulReactionsOption())
                ? null
                : new Reactant.ThreadsafeReactant(originalReactant, clone, hitData);
    }

    static void standardizeReactant(final int index,
                                    final Molecule reactant,
                                    final ReactorConfig config) {
        Standardizer standardizer = config.getStandardizer();
        // A standardizer set on the config takes precedence. The reaction-defined one is used only
        // when none is set and the ignore flag is off.
        if ((standardizer == null) && !config.getOptions().isIgnoreReactionDefinedStandardizer()) {
            standardizer = config.getReaction().getReactionDefinedStandardizer();
        }
        if (standardizer != null && reactant != null) {
            standardizer.setLicenseEnvironment(config.getLicenseEnvironment());
            String group = REACTANT_STANDARDIZER_TASK_GROUP_PREFIX + (index + 1);
            standardizer.setActiveGroups(new String[]{group});
            standardizer.standardize(reactant);
        }

        // The dimension is reset to 0 even when no standardizer ran.
        if (reactant != null && reactant.getDim() != 0) {
            reactant.setDim(0);
        }
    }

    static AdvancedReactor.AdvancedReactorResult reactAllAndWrap(
            final List<Reactant> reactants, final ReactorConfig config) throws ReactionException {
        final List<AdvancedReactor.ProductSet> productLists = reactAll(reactants, config);
        // Returns null rather than an empty result when the task yields no product set.
        if (productLists.isEmpty()) {
            return null;
        } else {
            final List<Molecule> originalReactants = reactants.stream()
                    .map(Reactant::originalMolecule)
                    .toList();
            return new AdvancedReactorResultImpl(originalReactants, productLists);
        }
    }

    static List<AdvancedReactor.ProductSet> reactAll(
            final List<Reactant> reactants, final ReactorConfig config)
            throws ReactionException {
        final ReactorTask task = new ReactorTask(reactants, config);
        final List<AdvancedReactor.ProductSet> productLists = new ArrayList<>();
        AdvancedReactor.ProductSet products;
        // Ends only when react() returns null, through the cap or an exhausted enumerator. With
        // the default cap of Integer.MAX_VALUE, ending depends on the enumerator.
        while ((products = task.react()) != null) {
            productLists.add(products);
        }
        return productLists;
    }

    static SearchHit search(MolSearchOptions options, Molecule query, Molecule target)
            throws SearchException {
        // A new aromatizing searcher is built for each call, and only the first hit is returned,
        // or whatever findNextHit gives when there is none.
        SimpleSearcher searcher = SimpleSearcherFactory
                .createAromatizedSearcher(AromatizationMethod.GENERAL, options);
        searcher.setQuery(query);
        searcher.setTarget(target);
        return searcher.findNextHit();
    }

    record AdvancedReactorResultImpl(List<Molecule> reactants,
                                     List<AdvancedReactor.ProductSet> products)
            implements AdvancedReactor.AdvancedReactorResult {

        AdvancedReactorResultImpl {
            // Both lists are copied as unmodifiable lists, and List.copyOf rejects null elements.
            reactants = List.copyOf(reactants);
            products = List.copyOf(products);
        }

        @Override
        public boolean isEmpty() {
            return products.isEmpty();
        }
    }

    private static final class ProductSetImpl
            extends AbstractList<Molecule> implements AdvancedReactor.ProductSet, RandomAccess {
        private final List<Molecule> products;

        ProductSetImpl(List<Molecule> products) {
            // The copy is unmodifiable, and the mutators inherited from AbstractList throw
            // UnsupportedOperationException, so a product set cannot change after it is returned.
            this.products = List.copyOf(products);
        }

        @Override
        public Molecule get(int index) {
            return products.get(index);
        }

        @Override
        public int size() {
            return products.size();
        }
    }
}
