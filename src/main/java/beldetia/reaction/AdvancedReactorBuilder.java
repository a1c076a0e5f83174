/*
 * Fluent builders that collect a reaction, options and reactant inputs and then construct an
 * AdvancedReactor. The self-typed parameter S lets the shared setters return the concrete builder
 * type. buildConfig requires a reaction and combines it with the options into a ReactorConfig.
 * ForSingleInput passes a molecule list to a single-input reactor. ForParallel collects one sized
 * iterator per reactant slot and picks a combinatorial or sequential concurrent reactor by Mode.
 */
package beldetia.reaction;

import beldetia.reaction.AdvancedReactor.Mode;
import beldetia.reaction.AdvancedReactor.ProgressMonitor;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class AdvancedReactorBuilder<S extends AdvancedReactorBuilder<S>> {
    private ReactorOptions options;

    private ImmutableReaction reaction;

    /**
     * Private, so only the nested builders can extend this class.
     */
    private AdvancedReactorBuilder() {
        options = null;
        reaction = null;
    }

    public S reaction(Molecule rxmol) {
        // ImmutableReaction.of clones the molecule, so later edits to rxmol do not affect the
        // builder. Either reaction setter replaces any reaction set earlier.
        this.reaction = ImmutableReaction.of(rxmol);
        return self();
    }

    public S reaction(ImmutableReaction reaction) {
        this.reaction = reaction;
        return self();
    }

    public S options(ReactorOptions options) {
        // A null argument is rejected here. If options is never called it stays null and is passed
        // as is to ReactorConfig.
        this.options = Objects.requireNonNull(options);
        return self();
    }

    public abstract AdvancedReactor build() throws ReactionException;

    final ReactorConfig buildConfig() throws ReactionException {
        // The check happens at build time, so setters can be called in any order.
        if (reaction == null) {
            throw new ReactionException("Reaction is not set");
        }
        ReactorConfig config = new ReactorConfig(options);
        config.setReaction(reaction);
        return config;
    }

    abstract S self();

    static AdvancedReactor createConcurrentReactor(
            final List<? extends SizedIterator<Molecule>> reactantIterators,
            final Mode mode,
            final ReactorConfig config
    ) throws ReactionException {
        // Same as the overload below, without a progress monitor.
        return createConcurrentReactor(reactantIterators, mode, config, null);
    }

    static AdvancedReactor createConcurrentReactor(
            final List<? extends SizedIterator<Molecule>> reactantIterators,
            final Mode mode,
            final ReactorConfig config,
            final ProgressMonitor progressMonitor
    ) throws ReactionException {
        // The switch expression must cover every Mode constant, so adding a constant without a
        // case here fails to compile.
        return switch (mode) {
            case COMBINATORIAL -> new CombinatorialAdvancedReactor(reactantIterators, config, progressMonitor);
            case SEQUENTIAL -> new SequentialAdvancedReactor(reactantIterators, config, progressMonitor);
        };
    }

    public static final class ForSingleInput extends AdvancedReactorBuilder<ForSingleInput> {
        private List<Molecule> reactants;

        ForSingleInput() {
            this.reactants = null;
        }

        public ForSingleInput reactants(List<Molecule> reactants) {
            // List.copyOf takes a snapshot and rejects null molecules.
            this.reactants = List.copyOf(reactants);
            return this;
        }

        public ForSingleInput reactants(Molecule... reactants) {
            // Arrays.asList only wraps the array, and the list overload then copies it.
            return reactants(Arrays.asList(reactants));
        }

        @Override
        public AdvancedReactor build() throws ReactionException {
            ReactorConfig config = buildConfig();
            return new SingleInputAdvancedReactor(reactants, config);
        }

        @Override
        ForSingleInput self() {
            return this;
        }
    }

    public static final class ForParallel extends AdvancedReactorBuilder<ForParallel> {
        private final Mode mode;
        private final List<SizedIterator<Molecule>> reactants;
        private ProgressMonitor progressMonitor;

        ForParallel(Mode mode) {
            this.mode = mode;
            this.reactants = new ArrayList<>();
        }

        @SafeVarargs
        public final ForParallel reactants(SizedIterator<Molecule>... reactants) {
            return reactants(Arrays.asList(reactants));
        }

        /**
         * Every element is null-checked before clear, so a rejected call leaves the earlier slots
         * untouched. The whole list is replaced.
         */
        public ForParallel reactants(List<? extends SizedIterator<Molecule>> reactants) {
            Objects.requireNonNull(reactants);
            reactants.forEach(Objects::requireNonNull);
            this.reactants.clear();
            this.reactants.addAll(reactants);
            return this;
        }

        public ForParallel reactants(int index, SizedIterator<Molecule> molecules) {
            // Pads with nulls up to index. With size 1 and index 3 it adds 1 + 3 - 1 = 3 nulls,
            // giving size 4, and then sets slot 3.
            if (reactants.size() <= index) {
                reactants.addAll(Collections.nCopies(1 + index - reactants.size(), null));
            }
            reactants.set(index, Objects.requireNonNull(molecules));
            return this;
        }

        public ForParallel reactants(int index, List<Molecule> molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        public ForParallel reactants(int index, Molecule... molecules) {
            return reactants(index, SizedIterator.of(molecules));
        }

        @Override
        public AdvancedReactor build() throws ReactionException {
            // buildConfig throws before any reactor is created if no reaction was set.
            return createConcurrentReactor(reactants, mode, buildConfig(), progressMonitor);
        }

        @Override
        ForParallel self() {
            return this;
        }
    }
}
