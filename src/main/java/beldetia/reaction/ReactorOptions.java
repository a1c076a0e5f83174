package beldetia.reaction;

import beldetia.marvin.io.MPropHandler;
import beldetia.sss.search.MolSearchOptions;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Options for {@code beldetia.reaction.AdvancedReactor} class.
 *
 */
public class ReactorOptions implements Cloneable {
    public enum ResultType {
        PRODUCT, REACTION, FUSED_REACTION;

        /**
         * Maps the legacy codes 0, 1 and 4. Every other value, including 2 and 3, throws
         * IllegalArgumentException.
         */
        static ResultType fromLegacyIntValue(int intValue) {
            ResultType type;
            switch (intValue) {
                case 0:
                    type = PRODUCT;
                    break;
                case 1:
                    type = REACTION;
                    break;
                case 4:
                    type = FUSED_REACTION;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
            return type;
        }
    }

    public enum DuplicateFiltering {
        /**
         * No product filtering.
         */
        NONE,
        /**
         * Filter duplicate products (existing product set is replaced with the new one)
         * by comparison, order-sensitive (like a synthon search)
         */
        ORDER_SENSITIVE,
        /**
         * Filter duplicate products (existing product set is replaced with the new one)
         * by comparison, not order-sensitive
         */
        ORDER_INSENSITIVE;

        /**
         * Maps the legacy codes 0, 1 and 2 in declaration order. Any other value throws
         * IllegalArgumentException.
         */
        static DuplicateFiltering fromLegacyIntValue(int intValue) {
            DuplicateFiltering filtering;
            switch (intValue) {
                case 0:
                    filtering = NONE;
                    break;
                case 1:
                    filtering = ORDER_SENSITIVE;
                    break;
                case 2:
                    filtering = ORDER_INSENSITIVE;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
            return filtering;
        }
    }

    public enum IgnoreRule {
        REACTIVITY(1),
        SELECTIVITY(2),
        TOLERANCE(4);

        private final int intValue;

        IgnoreRule(int intValue) {
            this.intValue = intValue;
        }

        /**
         * Decodes a bit mask: each constant whose value shares a bit with the input is included.
         * For example 5 (1 | 4) yields {REACTIVITY, TOLERANCE}, 0 yields an empty set, and bits
         * other than 1, 2 and 4 are ignored rather than rejected. The returned EnumSet is mutable.
         */
        static Set<IgnoreRule> fromLegacyIntValue(int intValue) {
            return Arrays.stream(values())
                    .filter(v -> (v.intValue & intValue) != 0)
                    .collect(Collectors.toCollection(() -> EnumSet.noneOf(IgnoreRule.class)));
        }
    }

    public enum OutputReactionMappingStyle {
        NONE, CHANGING, COMPLETE, MATCHING;

        /**
         * Legacy codes 0 to 3 follow declaration order. Any other value throws
         * IllegalArgumentException.
         */
        static OutputReactionMappingStyle fromLegacyIntValue(int intValue) {
            OutputReactionMappingStyle style;
            switch (intValue) {
                case 0:
                    style = NONE;
                    break;
                case 1:
                    style = CHANGING;
                    break;
                case 2:
                    style = COMPLETE;
                    break;
                case 3:
                    style = MATCHING;
                    break;
                default:
                    throw new IllegalArgumentException("Unknown int value: " + intValue);
            }
            return style;
        }
    }

    /**
     * Immutable description of one property copy from the reactant at reactantIndex. The index is
     * not checked here.
     */
    public static final class ReactantPropertyToCopy {
        private final int reactantIndex;
        private final String source;
        private final String target;

        public ReactantPropertyToCopy(final int reactantIndex, final String property) {
            this(reactantIndex, property, property);
        }

        /**
         * source is mandatory and throws NullPointerException when null. A null target falls back
         * to source, so the property keeps its name.
         */
        public ReactantPropertyToCopy(final int reactantIndex, final String source, final String target) {
            this.reactantIndex = reactantIndex;
            this.source = Objects.requireNonNull(source);
            this.target = target != null ? target : source;
        }

        public int reactantIndex() {
            return reactantIndex;
        }

        public String source() {
            return source;
        }

        public String target() {
            return target;
        }

        @Override
        public String toString() {
            return "ReactantPropertyToCopy{" + "reactantIndex=" + reactantIndex +
                    ", source='" + source + '\'' +
                    ", target='" + target + '\'' +
                    '}';
        }
    }

    /**
     * The name of a molecule property.
     */
    public static final class PropertyName {
        /**
         * Absent-name singleton. It is the only instance whose name is null, since of rejects null
         * and ofNullable returns this one for null. There is no equals override, so two instances
         * built from the same string are not equal.
         */
        private static final PropertyName NONE = new PropertyName(null);

        /**
         * Returns the singleton instance representing the absence of a property name.
         *
         * @return the singleton instance representing the absence of a property name
         */
        public static PropertyName none() {
            return NONE;
        }

        /**
         * Returns the property name that represents the given string, which needs to be
         * non-null.
         *
         * @param name the name of the property
         * @return the property name that represents the given string
         */
        public static PropertyName of(String name) {
            return new PropertyName(Objects.requireNonNull(name));
        }

        /**
         * Returns a {@code PropertyName} instance representing the given property name
         * string. If it is {@code null}, then the singleton representing an absent property
         * name is returned.
         *
         * @param name the name of the property, may be {@code null}
         * @return the property name that represents the given string
         */
        public static PropertyName ofNullable(String name) {
            return (name != null) ? new PropertyName(name) : NONE;
        }


        private final String name;

        private PropertyName(String name) {
            this.name = name;
        }

        /**
         * If a name is present, returns {@code true}, otherwise {@code false}.
         *
         * @return {@code true} if there is a property name value present, otherwise
         * {@code false}
         */
        public boolean isPresent() {
            return name != null;
        }

        /**
         * Returns the contained property name string, it may be {@code null}.
         *
         * @return the property name, may be {@code null}
         */
        public String orNull() {
            return name;
        }

        /**
         * Returns the property string, or {@code null} if the property is absent.
         *
         * @param molecule the molecule
         * @return the property string, or {@code null} if the property is absent
         */
        String getOrNull(Molecule molecule) {
            // An absent name returns null without reading the molecule, so a caller cannot tell an
            // absent name from an unset property.
            return (name != null) ? MPropHandler.getPropertyString(molecule, name) : null;
        }

        /**
         * With an absent name this is a no-op and the molecule is left unchanged.
         */
        void setIfPresent(Molecule molecule, String value) {
            if (name != null) {
                molecule.setProperty(name, value);
            }
        }
    }


    /**
     * Shared empty value for ignoreRules, used for null or empty input so EnumSet.copyOf is never
     * called on an empty plain collection.
     */
    private static final Set<IgnoreRule> EMPTY_IGNORE_RULE_SET =
            Collections.unmodifiableSet(EnumSet.noneOf(IgnoreRule.class));

    /**
     * Default multiplier for the parallel result queue size; the setter accepts any int.
     */
    private static final int DEFAULT_RESULT_QUEUE_SIZE_MULTIPLIER = 30;


    private ResultType resultType = ResultType.PRODUCT;
    private DuplicateFiltering duplicateFilteringMethod = DuplicateFiltering.ORDER_SENSITIVE;
    private Set<IgnoreRule> ignoreRules = EMPTY_IGNORE_RULE_SET;
    /**
     * null means no ratio: getRatio then returns an empty Optional and ReactorTask adds no ratio
     * handling. An empty list still counts as present.
     */
    private List<Integer> ratio = null;
    /**
     * Zero-based, and never null, because the setters replace null with an empty list.
     */
    private List<Integer> pinds = List.of();
    private boolean reverse = false;
    private OutputReactionMappingStyle mappingStyle = OutputReactionMappingStyle.NONE;
    private boolean single = false;
    private boolean rmduprefs = true;
    private String searchOptionsString = null;
    /**
     * Each instance owns its MolSearchOptions; clone makes a separate copy.
     */
    private MolSearchOptions searchOptions = getDefaultSearchOptions();
    /**
     * Absent rather than null by default; the String setter maps null to this same singleton.
     */
    private PropertyName reactionIDProp = PropertyName.NONE;
    private List<PropertyName> reactantIDProps = List.of();
    private List<PropertyName> productIDProps = List.of();
    private boolean copyAllReactantProperties = false;
    private Collection<ReactantPropertyToCopy> propertiesToCopy = List.of();
    private Map<String, String> patternBasedProperties = Map.of();
    private boolean showUnsuccessfulReactions = false;
    private boolean generateMinorProducts = false;
    private boolean markReactionCenter = false;
    private int maxNumberOfProductSets = Integer.MAX_VALUE;
    private boolean ignoreReactionDefinedStandardizer = false;
    /**
     * Left at 0 unless set; the setter stores any value unchanged.
     */
    private int parallelism;
    private int resultQueueSizeMultiplier = DEFAULT_RESULT_QUEUE_SIZE_MULTIPLIER;

    /**
     * Returns the default search options for the reactor.
     *
     * @return the default search options for the reactor
     */
    private static MolSearchOptions getDefaultSearchOptions() {
        // Baseline matching settings: order-sensitive search, Markush disabled and bridging R
        // atoms allowed. The numeric arguments are passed through as given.
        MolSearchOptions mso = new MolSearchOptions(2);
        mso.setOrderSensitiveSearch(true);
        mso.setDoubleBondStereoMatchingMode(0);
        mso.setMarkushEnabled(false);
        mso.setUndefinedRAtom(2);
        mso.setBridgingRAllowed(true);
        return mso;
    }

    /**
     * Returns the result type of the reactor.
     *
     * @return the result type of the reactor
     */
    public ResultType getResultType() {
        return resultType;
    }

    /**
     * Sets the result type configuration of the reactor.
     *
     * @param resultType the desired result type of the reactor
     */
    public void setResultType(final ResultType resultType) {
        this.resultType = Objects.requireNonNull(resultType);
    }

    /**
     * Configuration for eliminating duplicate product sets.
     *
     * @return the duplicate product filtering method
     */
    public DuplicateFiltering getDuplicateFiltering() {
        return duplicateFilteringMethod;
    }

    /**
     * Sets the duplicate product filtering method.
     *
     * @param duplicateFilteringMethod the desired duplicate filtering method
     */
    public void setDuplicateFiltering(final DuplicateFiltering duplicateFilteringMethod) {
        this.duplicateFilteringMethod = Objects.requireNonNull(duplicateFilteringMethod);
    }

    /**
     * Returns {@code true} if the given rule (described by the {@link IgnoreRule} enum) is
     * among the configured ignore rules.
     * <p>
     * Reactivity: If it's set {@code true}, the reaction won't consider the reactivity and
     * topology information defined on the reactant templates. </p>
     * <p>
     * Selectivity: If it's set {@code true} all the reactant templates of the reaction will
     * be treated as separate atom mapping classes. The reacting atom classes defined on
     * the reactant side will be therefore ignored.
     * </p>
     * <p>
     * Tolerance: If it is set {@code true} the atom classes involved in a reaction will
     * not be required to fully map their sources and targets.</p>
     *
     * @param ignoreRule the type of ignore rule
     * @return {@code true} if the given rule type is part of the current configuration
     */
    public boolean hasIgnoreRule(final IgnoreRule ignoreRule) {
        return ignoreRules.contains(ignoreRule);
    }

    /**
     * Returns the set of rules describing which type of reaction normalization is applied.
     *
     * @return the set of rules describing which type of reaction normalization is applied
     */
    public Set<IgnoreRule> getIgnoreRules() {
        return ignoreRules;
    }

    /**
     * Sets the reactant normalization rules.
     *
     * @param ignoreRules the set of rules describing which type of reaction normalization
     *                    to be applied
     */
    public void setIgnoreRules(final IgnoreRule... ignoreRules) {
        setIgnoreRules(ReactionUtil.asListOrNull(ignoreRules));
    }

    /**
     * Sets the reactant normalization rules.
     *
     * @param ignoreRules the set of rules describing which type of reaction normalization
     *                    to be applied
     */
    public void setIgnoreRules(final Collection<IgnoreRule> ignoreRules) {
        // The emptiness check has to come before EnumSet.copyOf, which throws
        // IllegalArgumentException for an empty collection that is not itself an EnumSet.
        // Duplicates collapse, and a null element makes copyOf throw NullPointerException. The
        // stored set is unmodifiable, so getIgnoreRules returns the field directly.
        this.ignoreRules = ((ignoreRules != null) && !ignoreRules.isEmpty())
                ? Collections.unmodifiableSet(EnumSet.copyOf(ignoreRules))
                : EMPTY_IGNORE_RULE_SET;
    }

    /**
     * If product ratios are set on the reaction, returns them, otherwise an empty {@code
     * Optional} is returned.
     *
     * @return the product ratios or an empty {@code Optional} if no ratios are applied
     */
    public Optional<List<Integer>> getRatio() {
        return Optional.ofNullable(ratio);
    }

    /**
     * Sets the product ratios that will be applied when generating all-combinatorial
     * products.
     *
     * @param ratio the desired product ratios to be applied
     */
    public void setRatio(final int[] ratio) {
        setRatio(ReactionUtil.asListOrNull(ratio));
    }

    /**
     * Sets the product ratios that will be applied when generating all-combinatorial
     * products.
     *
     * @param ratio the desired product ratios to be applied, may be {@code null}
     */
    public void setRatio(final List<Integer> ratio) {
        // null stays null, meaning no ratio. Otherwise an immutable copy is stored, so later
        // changes to the caller's list are not seen. A null element throws NullPointerException.
        this.ratio = unmodifiableListOrElse(ratio, null);
    }

    /**
     * Returns the configured zero-based product indices.
     *
     * @return the configured zero-based product indices
     */
    public List<Integer> getProductIndices() {
        return pinds;
    }

    /**
     * Sets the desired products of the reaction as zero-based indices.
     *
     * @param pinds the desired products of the reaction as zero-based indices
     */
    public void setZeroBasedProductIndices(final int[] pinds) {
        setZeroBasedProductIndices(ReactionUtil.asListOrNull(pinds));
    }

    /**
     * Sets the desired products of the reaction as zero-based indices.
     *
     * @param pinds the desired products of the reaction as zero-based indices, {@code null}
     *              is stored as an empty list
     */
    public void setZeroBasedProductIndices(final List<Integer> pinds) {
        // Unlike ratio, null becomes an empty list, so getProductIndices never returns null.
        this.pinds = unmodifiableListOrElse(pinds, List.of());
    }

    /**
     * Sets the desired products of the reaction as one-based indices.
     *
     * @param pinds the desired products of the reaction as one-based indices
     */
    public void setOneBasedProductIndices(final int[] pinds) {
        setOneBasedProductIndices(ReactionUtil.asListOrNull(pinds));
    }

    /**
     * Sets the desired products of the reaction as one-based indices.
     *
     * @param pinds the desired products of the reaction as one-based indices, {@code null}
     *              is stored as an empty list
     */
    public void setOneBasedProductIndices(final List<Integer> pinds) {
        // Shifts every index down by one before storing; for example [1, 3] becomes [0, 2]. A null
        // element fails on unboxing with NullPointerException.
        setZeroBasedProductIndices(pinds != null
                ? pinds.stream().map(i -> i - 1).collect(Collectors.toList())
                : null);
    }

    /**
     * If the reverse reaction is applied.
     *
     * @return if the reverse reaction is applied
     */
    public boolean isReverse() {
        return reverse;
    }

    /**
     * Sets whether to apply the reversed reaction.
     *
     * @param reverse whether to apply the reversed reaction
     */
    public void setReverse(final boolean reverse) {
        this.reverse = reverse;
    }

    /**
     * Returns if atom mapping the result reactions is requested.
     *
     * @return if result reactions are mapped
     */
    boolean isMappingResult() {
        // Any style other than NONE makes ReactorTask map output reactions, and only when the
        // result type is REACTION.
        return mappingStyle != OutputReactionMappingStyle.NONE;
    }

    /**
     * Returns the configured mapping style that will be applied on the output reactions.
     *
     * @return the configured mapping style that will be applied on the output reactions
     */
    public OutputReactionMappingStyle getOutputReactionMappingStyle() {
        return mappingStyle;
    }

    /**
     * Sets the mapping style that will be applied on the output reactions.
     *
     * @param mappingStyle the desired mapping style
     */
    public void setOutputReactionMappingStyle(final OutputReactionMappingStyle mappingStyle) {
        this.mappingStyle = Objects.requireNonNull(mappingStyle);
    }

    /**
     * If only a single reaction is applied.
     *
     * @return if only a single reaction is applied
     */
    public boolean isSingle() {
        return single;
    }

    /**
     * Sets whether only a single reaction is applied.
     *
     * @param single whether only a single reaction is applied
     */
    public void setSingle(final boolean single) {
        this.single = single;
    }


    /**
     * If {@code showUnsuccessfulReactions} is set to {@code true} with a REACTION or
     * FUSED_REACTION result type.
     *
     * @return {@code true}, if the property is set to {@code true} and the result type is
     * REACTION or FUSED_REACTION
     */
    boolean validateShowUnsuccessfulReactionsOption() {
        // The flag alone is not enough: it takes effect only for REACTION and FUSED_REACTION
        // results, and with PRODUCT it is stored but ignored. ReactorTask uses this check both to
        // keep reactants without hits and to return the reactants as a product set when no product
        // forms.
        return showUnsuccessfulReactions
                && ((resultType == ResultType.REACTION)
                || (resultType == ResultType.FUSED_REACTION));
    }

    /**
     * Returns if products are returned from the reactor if the reaction yields no result.
     *
     * @return if products are returned even a product is not formed
     */
    public boolean isShowUnsuccessfulReactions() {
        return showUnsuccessfulReactions;
    }

    /**
     * Sets whether products are returned from the reactor if the reaction yields no result.
     *
     * @param showUnsuccessfulReactions whether products are returned even a product is not
     *                                  formed
     */
    public void setShowUnsuccessfulReactions(final boolean showUnsuccessfulReactions) {
        this.showUnsuccessfulReactions = showUnsuccessfulReactions;
    }

    /**
     * If duplicate product references will be removed.
     *
     * @return if duplicate product references will be removed
     */
    public boolean isRemoveDuplicateProductReferences() {
        return rmduprefs;
    }

    /**
     * Sets whether duplicate product references will be removed.
     *
     * @param rmduprefs if duplicate product references will be removed
     */
    public void setRemoveDuplicateProductReferences(final boolean rmduprefs) {
        this.rmduprefs = rmduprefs;
    }

    /**
     * Returns the configured search options string.
     *
     * @return the configured search options string, may be {@code null}, if the default
     * search options will be used
     */
    public String getSearchOptionsString() {
        return searchOptionsString;
    }

    /**
     * Sets search options used by the substructure matching algorithms.
     *
     * @param searchOptionsString the desired search options represented as a string
     */
    public void setSearchOptionsString(final String searchOptionsString) {
        // The string is kept for the getter and toString; matching uses only searchOptions, which
        // receives the string at once. That object starts from getDefaultSearchOptions.
        this.searchOptionsString = searchOptionsString;
        searchOptions.setOptions(searchOptionsString);
    }

    /**
     * Returns the search options to be used by the substructure matching algorithms.
     *
     * @return the search options to be used by the substructure matching algorithms
     */
    MolSearchOptions getSearchOptions() {
        // Returns the live object, not a copy; changes made through it affect this instance.
        return searchOptions;
    }

    /**
     * Returns true if minor products will be generated.
     *
     * @return true if minor products will be generated
     */
    public boolean isGenerateMinorProducts() {
        return generateMinorProducts;
    }

    /**
     * Sets whether to allow minor products.
     *
     * @param generateMinorProducts whether to allow minor products
     */
    public void setGenerateMinorProducts(final boolean generateMinorProducts) {
        this.generateMinorProducts = generateMinorProducts;
    }

    /**
     * Returns the property name representing the (unique) identifier of the reaction used
     * to generate the product.
     *
     * @return the property name representing the (unique) identifier of the reaction used
     * to generate the product
     */
    public PropertyName getReactionIdPropertyName() {
        return reactionIDProp;
    }

    /**
     * Sets the property name that identifies the reaction used to generate the products.
     *
     * @param reactionIDProp the property name used to identify the reaction used to
     *                       generate the products, or {@code null}
     */
    public void setReactionIdPropertyName(final String reactionIDProp) {
        setReactionIdPropertyName(PropertyName.ofNullable(reactionIDProp));
    }

    /**
     * Sets the property name that identifies the reaction used to generate the products.
     *
     * @param reactionIDProp the property name used to identify the reaction used to
     *                       generate the products
     */
    public void setReactionIdPropertyName(final PropertyName reactionIDProp) {
        // Stored as given. The String overload turns null into PropertyName.none().
        this.reactionIDProp = reactionIDProp;
    }

    /**
     * Returns the reactant property identifiers.
     *
     * @return the reactant property identifiers
     */
    public List<PropertyName> getReactantIdPropertyNames() {
        return reactantIDProps;
    }

    /**
     * Returns the property IDs on the reactant(s), or if they are absent the product IDs.
     *
     * @return the property IDs on the reactant(s), or if they are absent the product IDs
     */
    private List<PropertyName> getReactantIdPropsOrFallback() {
        // Falls back only when the reactant list is empty, not when it contains only absent names.
        return !reactantIDProps.isEmpty() ? reactantIDProps : productIDProps;
    }

    /**
     * If the reaction reversal flag is set returns the product IDs (or the reactant IDs as
     * a fallback), otherwise returns the reactant IDs (or the product IDs as a fallback).
     *
     * @return the property IDs
     */
    List<PropertyName> getReactantIdPropsConsideringReversalOrFallback() {
        // Reversal swaps the roles of the two lists. For example, with reverse set, productIDProps
        // empty and reactantIDProps [A], both this method and
        // getProductIdPropsConsideringReversalOrFallback return [A].
        return reverse
                ? getProductIdPropsOrFallback()
                : getReactantIdPropsOrFallback();
    }

    /**
     * Sets the reactant property IDs. If {@code null} is set, the reactant property IDs
     * will not be considered.
     *
     * @param reactantIDProps a list of reactant property names where if set on the
     *                        matched reactants are transferred to the generated
     *                        products, may be {@code null}.
     */
    public void setReactantIdPropertyNames(final String[] reactantIDProps) {
        setReactantIdPropertyNames(toPropertyNameList(reactantIDProps));
    }

    /**
     * Sets the reactant property IDs.
     *
     * @param reactantIDProps a list of reactant property names where if set on the
     *                        matched reactants are transferred to the generated
     *                        products
     */
    public void setReactantIdPropertyNames(final List<PropertyName> reactantIDProps) {
        this.reactantIDProps = unmodifiableListOrElse(reactantIDProps, List.of());
    }

    /**
     * Returns the product property IDs.
     *
     * @return the product property IDs
     */
    public List<PropertyName> getProductIdPropertyNames() {
        return productIDProps;
    }

    /**
     * Returns the property IDs on the product(s), or if they are absent the reactant IDs.
     *
     * @return the property IDs on the product(s), or if they are absent the reactant IDs
     */
    private List<PropertyName> getProductIdPropsOrFallback() {
        // Mirror of getReactantIdPropsOrFallback: the reactant list is used only when the product
        // list is empty.
        return !productIDProps.isEmpty() ? productIDProps : reactantIDProps;
    }

    /**
     * If the reaction reversal flag is set returns the reactant IDs (or the product IDs as
     * a fallback) otherwise returns the product IDs (or the reactant IDs as a fallback).
     *
     * @return the property IDs
     */
    List<PropertyName> getProductIdPropsConsideringReversalOrFallback() {
        return reverse
                ? getReactantIdPropsOrFallback()
                : getProductIdPropsOrFallback();
    }

    /**
     * Sets the product property IDs. If {@code null} is set, the product property IDs will
     * not be considered.
     *
     * @param productIDProps a list of product property names where if set on the
     *                       matched reactants are transferred to the generated
     *                       products
     */
    public void setProductIdPropertyNames(final String[] productIDProps) {
        setProductIdPropertyNames(toPropertyNameList(productIDProps));
    }

    /**
     * Sets the product property names.
     *
     * @param productIDProps a list of product property names where if set on the
     *                       matched reactants are transferred to the generated
     *                       products
     */
    public void setProductIdPropertyNames(final List<PropertyName> productIDProps) {
        this.productIDProps = unmodifiableListOrElse(productIDProps, List.of());
    }

    /**
     * If all not reaction related reactant properties will be copied to the products.
     *
     * @return if all not reaction related reactant properties will be copied to the
     * products.
     */
    public boolean isCopyAllReactantProperties() {
        return copyAllReactantProperties;
    }

    /**
     * Sets whether all not reaction related reactant properties will be copied to the
     * products.
     *
     * @param copyAllReactantProperties true if all not reaction related reactant properties
     *                                  will be copied
     */
    public void setCopyAllReactantProperties(final boolean copyAllReactantProperties) {
        this.copyAllReactantProperties = copyAllReactantProperties;
    }

    /**
     * Returns the collection of reactant properties, that will be copied to the product(s)
     *
     * @return the collection of reactant properties, that will be copied to the product(s)
     */
    public Collection<ReactantPropertyToCopy> getReactantPropertiesToCopy() {
        return propertiesToCopy;
    }

    /**
     * Sets the reactant properties that will be copied to the generated products.
     *
     * @param propertiesToCopy the reactant property names.
     */
    public void setReactantPropertiesToCopy(
            final Collection<ReactantPropertyToCopy> propertiesToCopy) {
        // Stored as an immutable List in the collection's iteration order; null becomes an empty
        // list.
        this.propertiesToCopy = unmodifiableListOrElse(propertiesToCopy, List.of());
    }

    /**
     * Returns the property names pattern (&lt;pattern, replacement&gt;) based map of
     * reactant properties, that will be copied to the product(s)
     *
     * @return the property names pattern (&lt;pattern, replacement&gt;) based map of
     * reactant properties, that will be copied to the product(s)
     */
    public Map<String, String> getPatternBasedReactantPropertiesToCopy() {
        return patternBasedProperties;
    }

    /**
     * Sets the property names pattern (&lt;pattern, replacement&gt;) based map of reactant
     * properties, that will be copied to the product(s). Note: the pattern may contain a
     * capture group pattern used by the replacement expression.
     *
     * @param patternBasedProperties the property names pattern (&lt;pattern,
     *                               replacement&gt;) based map of reactant properties,
     *                               that will be copied to the product(s)
     */
    public void setPatternBasedReactantPropertiesToCopy(
            final Map<String, String> patternBasedProperties) {
        // Map.copyOf rejects null keys and values with NullPointerException, and the copy does not
        // keep the caller's entry order. null becomes an empty map.
        this.patternBasedProperties = (patternBasedProperties != null)
                ? Map.copyOf(patternBasedProperties)
                : Map.of();
    }

    @Override
    public String toString() {
        return "ReactorOptions{"
                + "resultType=" + resultType
                + ", duplicateFilteringMethod=" + duplicateFilteringMethod
                + ", ignoreRules=" + ignoreRules
                + ", ratio=" + ratio
                + ", pinds=" + pinds
                + ", reverse=" + reverse
                + ", mappingStyle=" + mappingStyle
                + ", single=" + single
                + ", rmduprefs=" + rmduprefs
                + ", searchOptionsString='" + searchOptionsString + '\''
                + ", reactionIDProp='" + reactionIDProp + '\''
                + ", reactantIDProps=" + reactantIDProps
                + ", productIDProps=" + productIDProps
                + ", copyAllReactantProperties=" + copyAllReactantProperties
                + ", propertiesToCopy=" + propertiesToCopy
                + ", patternBasedProperties=" + patternBasedProperties
                + ", showUnsuccessfulReactions=" + showUnsuccessfulReactions
                + ", generateMinorProducts=" + generateMinorProducts
                + ", markReactionCenter=" + markReactionCenter
                + ", maxNumberOfProductSets=" + maxNumberOfProductSets
                + ", parallelism=" + parallelism
                + ", resultQueueSizeMultiplier=" + resultQueueSizeMultiplier
                + '}';
    }

    /**
     * If the products will have marked reaction centers.
     *
     * @param enabled true if the products should have marked reaction centers
     */
    public void setReactionCenterMarkEnabled(final boolean enabled) {
        markReactionCenter = enabled;
    }

    /**
     * Returns if the products will have marked reaction centers.
     *
     * @return true if the products will have marked reaction centers
     */
    public boolean isReactionCenterMarkEnabled() {
        return markReactionCenter;
    }

    /**
     * Returns the maximum supported number of products generated by the reactor.
     *
     * @return the maximum supported number of products generated by the reactor
     */
    public int getMaxNumberOfProductSets() {
        return maxNumberOfProductSets;
    }

    /**
     * Sets the maximum number of the generated products supported. The default value is
     * {@link Integer#MAX_VALUE}.
     *
     * @param maxNumberOfProductSets maximum number of the generated products.
     */
    public void setMaxNumberOfProductSets(final int maxNumberOfProductSets) {
        // Not validated. ReactorTask.react stops after this many calls, so 0 or a negative value
        // yields no product sets at all, not even the reactants of an unsuccessful reaction.
        this.maxNumberOfProductSets = maxNumberOfProductSets;
    }

    /**
     * Returns {@code true} if the result reactants will be not standardized using the
     * standardization steps defined by the reaction. Note that this property doesn't
     * prohibit the user-defined standardization if it is set.
     *
     * @return {@code true} if the result reactants will be not standardized using the
     * standardization steps defined by the reaction
     */
    public boolean isIgnoreReactionDefinedStandardizer() {
        return ignoreReactionDefinedStandardizer;
    }

    /**
     * Sets whether to ignore the standardization steps defined by the reaction. Note that
     * this flag doesn't affect the user-defined reactant standardization.
     *
     * @param ignoreReactionDefinedStandardizer {@code true} if the result reactants will
     *                                          be not standardized using the standardization
     *                                          steps defined by the reaction
     */
    public void setIgnoreReactionDefinedStandardizer(
            final boolean ignoreReactionDefinedStandardizer) {
        this.ignoreReactionDefinedStandardizer = ignoreReactionDefinedStandardizer;
    }

    public int getParallelism() {
        return parallelism;
    }

    public void setParallelism(final int parallelism) {
        this.parallelism = parallelism;
    }

    /**
     * Returns the multiplier that is used for the calculation of the maximum queue size of
     * the parallel reactor's internal queue holding the final reaction results.
     *
     * @return the multiplier that is used for the calculation of the maximum queue size of
     * the parallel reactor's internal queue holding the final reaction results
     */
    public int getResultQueueSizeMultiplier() {
        return resultQueueSizeMultiplier;
    }

    /**
     * Sets the multiplier that is used for the calculation of the maximum queue size of the
     * parallel reactor's internal queue holding the final reaction results.
     *
     * @param resultQueueSizeMultiplier the multiplier that is used for the calculation of
     *                                  the maximum queue size of the parallel reactor's
     *                                  internal queue holding the final reaction results
     */
    public void setResultQueueSizeMultiplier(final int resultQueueSizeMultiplier) {
        // Not validated; zero or negative values are stored unchanged.
        this.resultQueueSizeMultiplier = resultQueueSizeMultiplier;
    }

    /**
     * super.clone is shallow. The lists, sets and maps held here are unmodifiable, and
     * PropertyName and ReactantPropertyToCopy have only final fields, so sharing them between
     * copies is harmless. searchOptions is the one mutable field and is rebuilt below; otherwise
     * setSearchOptionsString on the clone would also change the original.
     */
    @Override
    public ReactorOptions clone() {
        ReactorOptions clone;
        try {
            clone = (ReactorOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot happen because this class implements Cloneable; wrapping in Error keeps clone
            // free of a checked exception.
            throw new Error(e);
        }
        // Creates an object of the same search type, then fills it from this instance with
        // clonecopy.
        clone.searchOptions = new MolSearchOptions(searchOptions.getSearchType());
        searchOptions.clonecopy(clone.searchOptions);
        return clone;
    }

    /**
     * List.copyOf gives an immutable snapshot in the source's iteration order and throws
     * NullPointerException for null elements. Only a null collection gets valueIfNull.
     */
    private static <T> List<T> unmodifiableListOrElse(final Collection<T> list, final List<T> valueIfNull) {
        return list != null
                ? List.copyOf(list)
                : valueIfNull;
    }

    /**
     * Keeps one entry per array slot. A null slot becomes PropertyName.none() instead of being
     * dropped, so positions are preserved. A null array yields an empty list.
     */
    private static List<PropertyName> toPropertyNameList(final String[] names) {
        return (names != null)
                ? Arrays.stream(names).map(PropertyName::ofNullable).collect(Collectors.toList())
                : List.of();
    }
}
