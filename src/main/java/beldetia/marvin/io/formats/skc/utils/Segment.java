package beldetia.marvin.io.formats.skc.utils;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * <p>
 * Class to store a graph, which is either a separate compound, or a part of a
 * bigger molecule. Store references to child Segments. Store Sgroup and
 * MolBondx attributes.
 * </p>
 */
public class Segment {

    private static int globalUniqueId = 0;
    private int segmentId = 0;
    // references information about the parent Segment this child segment belongs to
    private List<Segment> parents = null;

    // Objects hold the references to the contained mol objects and the following
    // physical shape is stored:
    // owned Atoms, owned Bonds, Segment instances which are branches of this
    // segment, owned Sgroups
    private List<Object> objects;
    private List<Segment> children = new ArrayList<>();
    private final List<MolAtom> molAtoms = new ArrayList<>();
    private final List<MolBond> molBonds = new ArrayList<>();
    private final List<Sgroup> sgroups = new ArrayList<>();
    private final List<MolBondInfo> molBondxes = new ArrayList<>();
    private final List<SgroupInfo> sgroupInfoList = new ArrayList<>();


    /**
     * Creates an empty Segment instance , with an unique ID.
     */
    public Segment() {
        this.objects = new ArrayList<>();
        segmentId = this.getNextUniqueId();
    }


    /**
     * Create a Segment from a molecule graph. If the graph consist of
     * RgMolecules, then only the main graph will be considered and the
     * template(s) will be gone! Otherwise R-group attachment point atoms
     * and their bonds are skipped.
     */
    public Segment(MoleculeGraph mg) {
        this.objects = new ArrayList<>();
        if (mg instanceof RgMolecule) {
            // Only the root graph is copied, and attachment point atoms are not filtered on this
            // path.
            this.molAtoms.addAll(Arrays.asList(((RgMolecule)mg).getRoot().getAtomArray()));
            this.molBonds.addAll(Arrays.asList(((RgMolecule)mg).getRoot().getBondArray()));
        } else {
            for (MolAtom atom : mg.getAtomArray()) {
                if (!this.isRgroupAttachmentPoint(atom)) {
                    this.molAtoms.add(atom);
                }
            }
            for (MolBond bond : mg.getBondArray()) {
                // A bond is kept only if neither end atom was dropped, so every kept bond joins
                // two kept atoms.
                if (!this.isRgroupAttachmentPoint(bond.getAtom1()) && !this.isRgroupAttachmentPoint(bond.getAtom2())) {
                    this.molBonds.add(bond);
                }
            }
        }
    }


    private boolean isRgroupAttachmentPoint(MolAtom atom) {
        return atom.getAtno() == 138;
    }


    /**
     * Adds a child segment avoiding duplications. If the segment is null then no action;
     */
    public void addChildSegment(Segment segment) {
        // children can be null after setChildren(null).
        if (this.children == null) {
            this.children = new ArrayList<>();
        }
        // contains uses equals, which Segment does not override, so duplicates are found by
        // identity.
        if (segment != null && !this.children.contains(segment)) {
            this.children.add(segment);
        }
    }


    public List<Segment> getParents() {
        return this.parents;
    }


    public void setParents(List<Segment> parents) {
        this.parents = parents;
    }


    public List<Segment> getChildren() {
        return this.children;
    }


    public void setChildren(List<Segment> children) {
        this.children = children;
    }


    /**
     * Returns a copy, so changes to it do not affect this Segment. getMolBondxes and
     * getSgroupInfoList, by contrast, return the live lists.
     */
    public List<MolAtom> getMolAtoms() {
        return new ArrayList<>(this.molAtoms);
    }


    public List<MolBondInfo> getMolBondxes() {
        return this.molBondxes;
    }


    private int getNextUniqueId() {
        // Locking on the class keeps IDs distinct when Segments are created on several threads.
        // The first ID handed out is 1.
        synchronized (Segment.class) {
            return ++globalUniqueId;
        }
    }


    public List<SgroupInfo> getSgroupInfoList() {
        return this.sgroupInfoList;
    }


    public String toString() {
        StringBuilder sb = new StringBuilder(" ");
        sb.append("Segment ID( " + this.segmentId + " )");
        sb.append(", MolAtom  List ::" + this.getMolAtoms());
        sb.append(", MolBondx List ::" + this.getMolBondxes());
        sb.append(", Sgroup   List ::" + this.getSgroupInfoList());
        return sb.toString();
    }


    /**
     * Returns a copy, so changes to it do not affect this Segment.
     */
    public List<MolBond> getMolBonds() {
        return new ArrayList<>(this.molBonds);
    }


    public List<Object> getObjects() {
        // Fills the list only when it is null or empty, so it is a snapshot. Atoms, bonds,
        // children or sgroups added later do not show up until the list is cleared. The order is
        // atoms, bonds, children, then sgroups.
        if (this.objects == null || this.objects.isEmpty()) {
            if (this.objects == null) {
                this.objects = new ArrayList<>();
            }
            this.objects.addAll(this.molAtoms);
            this.objects.addAll(this.molBonds);
            this.objects.addAll(this.children);
            this.objects.addAll(this.sgroups);
        }
        return this.objects;
    }


    public void setObjects(List<Object> objects) {
        this.objects = objects;
    }


    public void addAtom(MolAtom atom) {
        this.molAtoms.add(atom);
    }


    public void addBond(MolBond bond) {
        this.molBonds.add(bond);
    }


    public void addSgroup(Sgroup sgroup) {
        this.sgroups.add(sgroup);
    }


}
