/*
 * Holds a reaction molecule together with an optional id, reactivity rule, selectivity rule and
 * tolerances, and turns them into Reaction or RxnMolecule objects. Instances come from a cloned
 * molecule or from a parsed rule string. The with-methods return modified copies, but return the
 * same instance when the old and new values are all null. Tolerance arrays are cloned both in
 * withSelectivity and in toReaction.
 */
package beldetia.reaction;

import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;
import beldetia.util.config.ConfigTools;
import beldetia.util.config.ConfigUtils;

import java.io.IOException;
import java.util.Objects;

/**
 * Immutable representation of a reaction.
 */
public final class ImmutableReaction {
    private final Molecule reactionMolecule;

    private final String reactionId;
    private final String reactivity;
    private final String selectivity;
    private final double[] tolerances;

    /**
     * Only the molecule is required. A null in any other field means that value is unset.
     */
    private ImmutableReaction(Molecule reactionMolecule, String reactionId,
            String reactivity, String selectivity, double[] tolerances) {
        this.reactionMolecule = Objects.requireNonNull(reactionMolecule);
        this.reactionId = reactionId;
        this.reactivity = reactivity;
        this.selectivity = selectivity;
        this.tolerances = tolerances;
    }

    public static ImmutableReaction of(Molecule reactionMolecule) {
        // Cloned, so later edits to the caller's molecule cannot change this reaction.
        return new ImmutableReaction(reactionMolecule.clone(), null, null, null, null);
    }

    /**
     * Item 0 is the structure and every later item must be a one-letter code, a colon and a
     * non-empty value. For example, "s:x" sets the selectivity to "x", while "s:" has length 2 and
     * is rejected.
     */
    public static ImmutableReaction ofReactionString(String reactionString) throws ReactionException {
        String[] items = ConfigTools.getItems(reactionString);
        final String structure = items[0];

        Molecule mol;
        String reactivity, selectivity, tolerances;

        try {
            mol = ConfigUtils.getQueryMolecule(structure, "string", null);
            // These are assigned inside try so they are definitely assigned afterwards, because
            // the catch always throws.
            reactivity = selectivity = tolerances = null;

            for (int i = 1; i < items.length; i++) {
                String item = items[i];
                if (item.length() < 3 || item.charAt(1) != ':') {
                    throw new ReactionException("Invalid rule string: " + item);
                }
                char code = item.charAt(0);
                item = item.substring(2);

                // If a code repeats, the later item overwrites the earlier value.
                switch (code) {
                    case 'r':
                        reactivity = item;
                        break;
                    case 's':
                        selectivity = item;
                        break;
                    case 't':
                        tolerances = item;
                        break;
                    default:
                        throw new ReactionException("Invalid rule code: " + code);
                }
            }
        } catch (IOException ioe) {
            throw new ReactionException(ioe);
        }

        // The reaction id is left unset here; withReactionId adds one.
        return new ImmutableReaction(mol, null, reactivity, selectivity, Reaction.parseTolerances(tolerances));
    }

    public ImmutableReaction withReactionId(String rid) {
        // Returns this only when both values are null. Equal non-null ids still produce a new
        // instance.
        if (rid == null && this.reactionId == null) {
            return this;
        }
        return new ImmutableReaction(reactionMolecule, rid, reactivity, selectivity, tolerances);
    }

    public ImmutableReaction withReactivity(String reactivity) {
        if (reactivity == null && this.reactivity == null) {
            return this;
        }
        return new ImmutableReaction(reactionMolecule, reactionId, reactivity, selectivity, tolerances);
    }

    /**
     * Selectivity and tolerances are replaced together. The short-circuit applies only when all
     * four values are null.
     */
    public ImmutableReaction withSelectivity(String selectivity, double[] tolerances) {
        if (selectivity == null && tolerances == null
                && this.selectivity == null && this.tolerances == null) {
            return this;
        }
        return new ImmutableReaction(
                reactionMolecule,
                reactionId,
                reactivity,
                selectivity,
                tolerances != null ? tolerances.clone() : null);
    }

    public RxnMolecule toMolecule() throws ReactionException {
        // Returns a clone, so callers cannot modify the result of getRxnMolecule through it.
        return Reaction.getRxnMolecule(reactionMolecule).clone();
    }

    Reaction toReaction() throws ReactionException {
        Reaction reaction = new Reaction();
        reaction.setID(reactionId);
        reaction.setReactivityRule(reactivity);
        // Each Reaction gets its own copy of the tolerances, so a change there does not alter this
        // instance.
        reaction.setSelectivityRule(selectivity, tolerances != null ? tolerances.clone() : null);
        reaction.setReaction(reactionMolecule);
        return reaction;
    }
}
