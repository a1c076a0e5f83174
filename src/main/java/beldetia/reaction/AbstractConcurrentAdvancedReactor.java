/*
 * Runs reactions asynchronously over one sized molecule iterator per reactant and exposes the
 * results as a single sized iterator. The constructor checks the license and the reactant list,
 * takes a snapshot of the list and the config, and hands a supplier that calls the subclass's
 * launch to an AsyncCompositeTask. Callers start the task and take the one results iterator.
 * Progress and size stay empty or unknown until the task is done. Worker code reads its own config
 * copy through a thread-local. The nested reactant-set iterator walks combinations of cached
 * alternatives, and subclasses decide the stepping order.
 */
package beldetia.reaction;

import beldetia.common.util.AbstractIterator;
import beldetia.reaction.util.AsyncCompositeTask;
import beldetia.reaction.util.AsyncCompositeTask.AsyncIterator;
import beldetia.reaction.util.AsyncCompositeTask.ProgressListener;
import beldetia.reaction.util.SizeEstimate;
import beldetia.reaction.util.SizedIterator;
import beldetia.struc.Molecule;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.OptionalDouble;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

abstract class AbstractConcurrentAdvancedReactor implements AdvancedReactor {
    private final AsyncCompositeTask<AsyncIterator<AdvancedReactorResult>> mainTask;
    /**
     * Each thread gets its own threadsafeClone of the copied config, created on that thread's
     * first getThreadLocalConfig call.
     */
    private final ThreadLocal<ReactorConfig> threadLocalConfig;
    protected final ProgressMonitor progressMonitor;

    /**
     * Set by the first iterator() call, after which any further call throws.
     */
    private boolean iteratorCreated;

    AbstractConcurrentAdvancedReactor(List<? extends SizedIterator<Molecule>> reactants, ReactorConfig config, ProgressMonitor progressMonitor) throws ReactionException {
        config.checkLicense();
        // This null scan must run before List.copyOf below, which rejects null elements with a
        // NullPointerException instead of a ReactionException that names the index.
        for (int i = 0; i < reactants.size(); i++) {
            if (reactants.get(i) == null) {
                throw new ReactionException("Reactant iterator is null. Index=" + i);
            }
        }
        if (reactants.size() != config.getReactantCount()) {
            throw new ReactionException("Wrong number of reactants. " +
                    "Expected=" + config.getReactantCount() + ", actual=" + reactants.size());
        }
        // Snapshot, so later changes to the caller's list do not reach launch.
        final List<SizedIterator<Molecule>> copyOfReactants = List.copyOf(reactants);
        final ReactorConfig copyOfConfig = config.clone();
        // The lambda only captures launch, so the constructor never calls it. Parallelism is read
        // from the caller's config at construction time.
        this.mainTask = AsyncCompositeTask.of(config.getOptions().getParallelism(), () -> launch(copyOfReactants));
        this.threadLocalConfig = ThreadLocal.withInitial(copyOfConfig::threadsafeClone);
        this.progressMonitor = progressMonitor;
    }

    /**
     * Builds the async result stream from the snapshot taken in the constructor.
     */
    abstract AsyncIterator<AdvancedReactorResult> launch(List<SizedIterator<Molecule>> reactants);

    final ReactorConfig getThreadLocalConfig() {
        return threadLocalConfig.get();
    }

    @Override
    public final void start() {
        mainTask.start();
    }

    @Override
    public final SizedIterator<AdvancedReactorResult> iterator() {
        if (iteratorCreated) {
            throw new IllegalStateException("Iterator already created.");
        }
        iteratorCreated = true;
        // The results come from the value the main task produced, and Impl adapts them to the
        // SizedIterator contract.
        final AsyncIterator<AdvancedReactorResult> iterator = mainTask.get();
        class Impl extends AbstractIterator<AdvancedReactorResult>
                implements SizedIterator<AdvancedReactorResult> {
            @Override
            public SizeEstimate size() {
                return iterator.size();
            }

            @Override
            protected AdvancedReactorResult computeNext() {
                // Null results are skipped in a loop, so a run of nulls is consumed within one
                // computeNext call. endOfData is reported only when the async iterator is
                // exhausted.
                while (iterator.hasNext()) {
                    AdvancedReactorResult result = iterator.next();
                    if (result != null) {
                        return result;
                    }
                }
                return endOfData();
            }
        }
        return new Impl();
    }

    @Override
    public final OptionalDouble progress() {
        // Empty while the task is still running, and delegated to the result iterator once it is
        // done.
        return mainTask.isDone() ? mainTask.get().progress() : OptionalDouble.empty();
    }

    @Override
    public SizeEstimate size() {
        return mainTask.isDone() ? mainTask.get().size() : SizeEstimate.UnknownSize.UNKNOWN;
    }

    @Override
    public final void shutdownNow() {
        mainTask.shutdownNow();
    }

    @Override
    public final boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException {
        return mainTask.awaitTermination(timeout, unit);
    }

    /**
     * Forwards (c, s) as a REACT phase update. It is null when no monitor was supplied.
     */
    protected final ProgressListener createReactProgressListener() {
        return progressMonitor != null
                ? (c, s) -> progressMonitor.phaseAdvanced(Phase.REACT, c, s)
                : null;
    }

    /**
     * Yields one list per reactant set, holding one alternative from each reactant. indices holds
     * the chosen position per reactant and next holds the matching elements. Subclasses step
     * through the sets in tryAdvanceReactants by calling useNextAlternative.
     */
    static abstract class AbstractReactantSetIterator<T> implements SizedIterator<List<T>> {
        private final List<ReactantAlternatives<T>> reactants;
        private final SizeEstimate size;

        private final List<T> next;
        private final int[] indices;

        private boolean hasNext;

        AbstractReactantSetIterator(List<ReactantAlternatives<T>> reactants, long inputCount) {
            // The parameter is rebound to the immutable copy, so the emptiness check and the field
            // see the same snapshot.
            reactants = List.copyOf(reactants);
            this.reactants = reactants;
            if (reactants.isEmpty() || reactants.stream().anyMatch(Collection::isEmpty)) {
                // If there are no reactants, nothing can be generated
                // If one of the reactants has no input, nothing can be generated
                this.hasNext = false;
                this.indices = null;
                this.next = null;
            } else {
                // The first set uses alternative 0 of every reactant. For sizes [2, 3] it is (a0,
                // b0).
                this.hasNext = true;
                this.indices = new int[reactants.size()];
                this.next = new ArrayList<>(reactants.size());
                for (ReactantAlternatives<T> r : reactants) {
                    next.add(r.get(0));
                }
            }
            // The reported size is inputCount exactly as given, not a count derived from the
            // alternatives.
            this.size = new SizeEstimate.ExactSize(inputCount);
        }

        @Override
        public boolean hasNext() {
            return hasNext;
        }

        @Override
        public List<T> next() {
            // Copied because later advances overwrite next in place through set.
            ArrayList<T> result = new ArrayList<>(next);
            // Advances only after copying, so hasNext already tells whether another set follows.
            hasNext = tryAdvanceReactants();
            return result;
        }

        @Override
        public SizeEstimate size() {
            return size;
        }

        final int reactantCount() {
            return indices.length;
        }

        /**
         * Advances the reactants, if possible. This method is called after the current reactant set is already created.
         * If a new reactant set is available, returns {@code true} and the new input will be available in {@code next}.
         * If the end of reactant generation is reached, returns {@code false}.
         *
         * @return Whether the reactant set was generated successfully
         */
        abstract boolean tryAdvanceReactants();

        /**
         * Example with 3 alternatives: index 0 goes to 1 and returns true. Index 2 gives 3 ==
         * size. Without circular mode it returns false and leaves index and next unchanged. With
         * circular mode it wraps to 0, updates next and still returns false, so the caller can
         * carry over to another reactant.
         */
        final boolean useNextAlternative(final int reactant, boolean circularMode) {
            ReactantAlternatives<T> alternatives = reactants.get(reactant);


            int newIndex = indices[reactant] + 1;
            boolean reachedTheEnd = newIndex == alternatives.size();
            if (reachedTheEnd) {
                if (circularMode) {
                    newIndex = 0;
                } else {
                    return false;
                }
            }

            indices[reactant] = newIndex;
            next.set(reactant, alternatives.get(newIndex));
            return !reachedTheEnd;
        }
    }

    protected static final class ReactantAlternatives<T>
            extends AbstractList<T> {
        // We need random access to the input, so it needs to be cached
        private final Object[] values;

        ReactantAlternatives(Iterator<T> iterator) {
            // ORDERED keeps the iterator's order, so position i is the i-th non-null input.
            final Spliterator<T> spliterator = Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED);
            // Filter the input rather than the output, null values don't have to be guarded
            this.values = StreamSupport.stream(spliterator, false)
                    .filter(Objects::nonNull)
                    .toArray();
        }

        @SuppressWarnings("unchecked")
        @Override
        public T get(int index) {
            // The cast holds because values only come from an Iterator<T>. An index out of range
            // throws from the array access.
            return (T) values[index];
        }

        @Override
        public int size() {
            return values.length;
        }
    }
}
