package beldetia.marvin.paint.internal.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SgroupBracketGenerator;

import com.beldetia.common.annotations.RemovalDate;
import com.beldetia.common.annotations.SubjectToRemoval;

import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

public class DrawingUtil {
                   /**
     * Calculates the bracket coordinates of the 'd'th side of a crossing
     * polymer bond. The bracket is positioned so that the angle of the
     * valency is bisected by the be of the bracket that is opposite to the
     * corresponding side of the polymer bond.
     *
     * @param p1 the first polymer atom
     * @param p2 the atom connected to p1
     * @param p3 the second polymer atom
     * @param p4 the atom connected to p3
     * @param u the 4 coordinate points of the brackets in a 3 DPointx4 array
     *     : [3D point][coordinates]. The lines: (u[0],u[2]) and
     *     (u[1],u[3]) are parallel and correspond to the "head" and "tail"
     *     of the bonds, respectively
     */
    public static void calcLadderTypePolymerBracket(DPoint3 p1, DPoint3 p2, DPoint3 p3,
                                                    DPoint3 p4, DPoint3[] u){
        // np1 lies on p1–p2 and np2 on p3–p4. u[0] and u[1] use the same factor from opposite ends
        // of np1–np2. u needs room for four points, and all four are overwritten.
        final double ratio = 0.7,
                     deltaDistance = -0.25;

        DPoint3 np1 = GeomUtil.calcDividingPoint(p1, p2, ratio),
                np2 = GeomUtil.calcDividingPoint(p3, p4, ratio);


        u[0] = GeomUtil.calcDividingPoint(np1, np2, deltaDistance);
        u[1] = GeomUtil.calcDividingPoint(np2, np1, deltaDistance);

        DPoint3 p1f = new DPoint3((p1.x + p3.x) / 2,
                                  (p1.y + p3.y) / 2,
                                  (p1.z + p3.z) / 2);
        DPoint3[] qs = GeomUtil.calcBracketEndPoints(u, p1f, 0.385);
        u[2] = qs[0];
        u[3] = qs[1];
    }




    /**
     * This is the angle at p3 between the directions to p1 and p2, in radians, ignoring z. It is 0
     * when either point coincides with p3. For example, p3 (0,0), p1 (1,0) and p2 (0,1) give π/2.
     */
    public static double calculateAngle2D(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double length0 = Math.sqrt((p1.x - p3.x) * (p1.x - p3.x) + (p1.y - p3.y)
                                   * (p1.y - p3.y));
        double length1 = Math.sqrt((p2.x - p3.x) * (p2.x - p3.x) + (p2.y - p3.y)
                                   * (p2.y - p3.y));
        if ((length0 == 0) || (length1 == 0)) {
            return 0;
        } else {
            double cosine = ((p1.x - p3.x) * (p2.x - p3.x) + (p1.y - p3.y)
                             * (p2.y - p3.y))
                            / (length0 * length1);
            return Math.acos(cosine);
        }
    }
	    
	@Deprecated(forRemoval = true)
    @SubjectToRemoval(date = RemovalDate.JUL_01_2025)
    public static double[][] getSimpleBracketCoords(RepeatingUnitSgroup sru) {
	    return GeomUtil.getSimpleBracketCoords(sru);
    }

    /**
     * Slot 0 is built from the tail crossing bonds and slot 1 from the head crossing bonds.
     */
    public static double[][] getBracketCoords(RepeatingUnitSgroup sru) {
	    double[][] coords = new double[2][];
        MolBond b[] = sru.getTailCrossingBonds();
        coords[0] = getBracketCoords(b, sru);
        b = sru.getHeadCrossingBonds();
        coords[1] = getBracketCoords(b, sru);

        return coords;
    }

    /**
     * Only b[0] and b[1] are used, so b needs at least two bonds. The midpoint slots are written
     * as 0.
     */
    public static double[] getBracketCoords(MolBond[] b, RepeatingUnitSgroup sru) {
        double[] coords = new double[9]; // size: [x0, y0, z0, x1, y1, z1, midx, midy, midz]
        MolAtom inSgroup0 = sru.indexOf(b[0].getAtom1()) > -1 ? b[0].getAtom1() : b[0].getAtom2();
        MolAtom inSgroup1 = sru.indexOf(b[1].getAtom1()) > -1 ? b[1].getAtom1() : b[1].getAtom2();
        DPoint3[] q = new DPoint3[4];
        calcLadderTypePolymerBracket(inSgroup0.getLocation(),
            b[0].getOtherAtom(inSgroup0).getLocation(),
            inSgroup1.getLocation(),
            b[1].getOtherAtom(inSgroup1).getLocation(),
            q);

        //Encure that q[0] is at the top left so midPoint is also correct according to p1, p2
        if(q[0].x < q[2].x) {
            // Only q[0] and q[1] are swapped. q[2] and q[3] stay as computed.
            if(q[0].y > q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        } else {
            if(q[0].y < q[1].y) {
                DPoint3 tmp = q[0];
                q[0] = q[1];
                q[1] = tmp;
            }
        }

        coords[0] = q[0].x; // p1.x
        coords[1] = q[0].y; // p1.y
        coords[2] = q[0].z; // p1.z
        coords[3] = q[1].x; // p2.x
        coords[4] = q[1].y; // p2.y
        coords[5] = q[1].z; // p2.z
        coords[6] = 0;      // midPoint.x
        coords[7] = 0;      // midPoint.y
        coords[8] = 0;      // midPoint.z

        return coords;
    }

    /**
     * This returns the point at distance d from q0 toward q1, with only x and y set. r = d/(L-d)
     * turns into the fraction d/L. For example, q0 (0,0), q1 (10,0) and d = 2 give r = 0.25 and x
     * = 2. d must differ from the length L, which sits in the divisor.
     */
    private static DPoint3 divideSegment(DPoint3 q0, DPoint3 q1, double d) {
        DPoint3 position = new DPoint3();
        double r = d / (q0.distance(q1) - d);
        position.x = (r * q1.x + q0.x) / (1 + r);
        position.y = (r * q1.y + q0.y) / (1 + r);
        return position;
    }

    /**
     * Returns null when q[0] and q[1] coincide. Otherwise it reorders the caller's q array in
     * place. sc[0] is the subscript position and sc[1] the superscript position. The branch is
     * picked by where q[0] lies relative to q[2], then by the angle compared with π/4. The 2, 4
     * and 8 are fixed margins in the units of the bounds.
     */
    public static DPoint3[] calcScriptPosition(Rectangle2D subScriptBounds,
                                               Rectangle2D superScriptBounds,
                                               DPoint3[] q) {
        DPoint3 sc[] = new DPoint3[2];

        if (q[0].distance(q[1]) == 0) {
            return null;
        }
        // q[2] and q[3] are swapped together with q[0] and q[1], so each end stays paired with its
        // own bracket leg.
        if (q[0].y < q[1].y) {
            DPoint3 tmp0 = q[0];
            q[0] = q[1];
            q[1] = tmp0;
            DPoint3 tmp2 = q[2];
            q[2] = q[3];
            q[3] = tmp2;
        }

        if (q[0].x <= q[2].x && q[0].y > q[2].y) {
            if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0],
                     q[1]) > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.getWidth() - 2,
                                    q[1].y + 2, 0);
                sc[0] = divideSegment(q[0], q[1],
                                      subScriptBounds.getHeight());
                sc[0].y += subScriptBounds.getHeight() * 2;
            } else {
                sc[1] = divideSegment(q[1], q[0],
                                      superScriptBounds.getWidth());
                sc[1].x -= superScriptBounds.getWidth() + 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x - subScriptBounds.getWidth() - 2,
                                    q[0].y + subScriptBounds.getHeight(), 0);
            }
        } else if (q[0].x > q[2].x && q[0].y > q[2].y) {
            if (GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0],
                     q[1]) > Math.PI / 4) {
                sc[1] = new DPoint3(q[1].x + 2, q[1].y + 2, 0);
                sc[0] = divideSegment(q[0], q[1],
                                      subScriptBounds.getHeight());
                sc[0].y += subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0],
                                      superScriptBounds.getWidth());
                sc[1].x += 2;
                sc[1].y += 2;
                sc[0] = new DPoint3(q[0].x + 2,
                                    q[0].y + subScriptBounds.getHeight() - 4, 0);
            }
        } else if (q[0].x > q[2].x && q[0].y <= q[2].y) {
            double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0],
                     q[1]);
            // phi equal to 0 is excluded here, so a degenerate angle takes the else branch.
            if (phi < Math.PI / 4 && phi != 0) {
                sc[1] = new DPoint3(q[1].x + 2,
                                    q[1].y - 2 - superScriptBounds.getHeight(), 0);
                sc[0] = divideSegment(q[0], q[1],
                                      subScriptBounds.getWidth());
                sc[0].x += 2 + subScriptBounds.getWidth();
                sc[0].y += 2 + subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0],
                                      superScriptBounds.getHeight());
                sc[1].x += 2;
                sc[1].y -= superScriptBounds.getHeight() + 2;
                sc[0] = new DPoint3(q[0].x + 2, q[0].y - 2, 0);
            }
        } else {
            double phi = GeomUtil.calculateAngle(new DPoint3(q[0].x, q[1].y, 0), q[0],
                     q[1]);
            if (!(phi > Math.PI / 4) && phi != 0) {
                sc[1] = new DPoint3(q[1].x - superScriptBounds.getWidth(),
                                    q[1].y - superScriptBounds.getHeight(), 0);
                sc[0] = divideSegment(q[0], q[1],
                                      subScriptBounds.getWidth());
                sc[0].y -= subScriptBounds.getHeight();
            } else {
                sc[1] = divideSegment(q[1], q[0],
                                      superScriptBounds.getHeight());
                sc[1].x -= superScriptBounds.getWidth();
                sc[1].y -= superScriptBounds.getHeight();
                sc[0] = new DPoint3(q[0].x + 8, q[0].y - 4, 0);
            }
        }
        return sc;
    }

    /**
     * Gets the coordinates of the closed polygon enclosing a polymer bond.
     *
     * @param w the length of the perpendicular legs of the valency symbols
     * @param p1 the first end of the polymer bond
     * @param p2 the other end of the polymer bond
     * @return An array of 7 points on the XY plane; the last point repeats
     *     the first one to close the polygon
     */
    public static DPoint3[] getBondBounds(double w, Point2D p1, Point2D p2) {
        DPoint3[] np = new DPoint3[7];
        double d = p1.distance(p2);
        DPoint3 dp1;
        DPoint3 dp2;
        DPoint3 p13d = new DPoint3(p1.getX(), p1.getY(), 0);
        DPoint3 p23d = new DPoint3(p2.getX(), p2.getY(), 0);
        dp1 = GeomUtil.calcDividingPoint(p13d, p23d, w / d);
        dp2 = GeomUtil.calcDividingPoint(p23d, p13d, w / d);
        np[0] = new DPoint3(p1.getY() - dp1.y + p1.getX(),
                            dp1.x - p1.getX() + p1.getY(), 0);
        np[1] = new DPoint3( - dp1.x + 2*p1.getX(),
                            - dp1.y + 2*p1.getY(), 0);
        np[2] = new DPoint3(dp1.y - p1.getY() + p1.getX(),
                            p1.getX() - dp1.x + p1.getY(), 0);
        np[3] = new DPoint3(p2.getY() - dp2.y + p2.getX(),
                            dp2.x - p2.getX() + p2.getY(), 0);
        np[4] = new DPoint3( - dp2.x + 2*p2.getX(),
                            - dp2.y + 2*p2.getY(), 0);
        np[5] = new DPoint3(dp2.y - p2.getY() + p2.getX(),
                            p2.getX() - dp2.x + p2.getY(), 0);
        np[6] = new DPoint3(p1.getY() - dp1.y + p1.getX(),
                            dp1.x - p1.getX() + p1.getY(), 0);
        return np;
    }

    /**
              * Says if the point lies on the segment within the given "diff"
              * threshold, i.e. the sum of the distances of the point from the
              * two ends of the segment differs from the length of the segment
              * by less than "diff".
              * @param segment the segment
              * @param position the point to check
              * @param diff threshold value.
              * @return true if the difference is smaller than "diff",
              * otherwise false
              */
             public static boolean containsPointWithDiff(Line2D.Double segment, Point2D position,
                                                         double diff) {
                 // By the triangle inequality this value is at most 0, and it is 0 only for points
                 // on the segment. For example, segment (0,0)-(4,0) and point (2,1) give about
                 // -0.47, which diff 0.5 accepts.
                 double distanceDif = segment.getP2().distance(segment.getP1()) -
                         position.distance(segment.getP1()) -
                         position.distance(segment.getP2());
                 return Math.abs(distanceDif) < diff;
             }

        /**
         * p and q are the ends outside the sgroup. If atom1 is inside, atom2 is taken as outside.
         * s and t are the other ends, so pf[1] is the midpoint of the outer ends and pf[0] the
         * midpoint of the inner ones. u is filled in place.
         */
        private static DPoint3[] calcLadderTypeCrossings(
            Sgroup sg, MolBond b1, MolBond b2, DPoint3[] u) {

        DPoint3[] pf = new DPoint3[2];
        DPoint3 p1 = b1.getAtom1().getLocation(),
                p2 = b1.getAtom2().getLocation(),
                p3 = b2.getAtom1().getLocation(),
                p4 = b2.getAtom2().getLocation(),
                s, p, t, q;

        p = sg.indexOf(b1.getAtom1()) < 0 ? p1 : p2;
        q = sg.indexOf(b2.getAtom1()) < 0 ? p3 : p4;

        s = p == p1 ? p2 : p1;
        t = q == p3 ? p4 : p3;

        pf[1] = new DPoint3((p.x + q.x) / 2,
                                  (p.y + q.y) / 2,
                                  (p.z + q.z) / 2);
        pf[0] = new DPoint3((s.x + t.x) / 2,
                                  (s.y + t.y) / 2,
                                  (s.z + t.z) / 2);

        calcLadderTypePolymerBracket(s, p, t, q, u);
        return pf;
    }

    /**
     * Generates brackets on the crossing bonds of an sgroup according to the
     * bracket type specified as an argument.
     * @param sg the polymer to which this object is assigned
     * @param b1
     * @param b2 the two crossing bonds
     * @param btype the type of the brackets
     */
    public static void generateLadderBrackets(
        Sgroup sg, MolBond b1, MolBond b2, final int btype) {

        DPoint3[] u = new DPoint3[4];

        calcLadderTypeCrossings(sg, b1, b2, u);
        SgroupBracketGenerator.createBracket(sg,u, btype);
    }

    /**
     * Only a single bracket yields a position. None or several return null. The subscript uses
     * point 2 and the superscript point 1.
     */
    public static DPoint3 getSubScriptPosition(Sgroup sg) {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (brackets == null || brackets.size() != 1) {
            return null;
        } else {
            return brackets.get(0).getPoint(2).getLocation();
        }
    }

    public static DPoint3 getSuperscriptPosition(Sgroup sg) {
        ArrayList<MBracket> brackets = sg.getBrackets();
        if (brackets == null || brackets.size() != 1) {
            return null;
        } else {
            return	brackets.get(0).getPoint(1).getLocation();
        }
    }
    
    /**
     * Calculates the coordinates of the intersection of two lines. The coordinates
     * are returned in the following format: double[2].
     * In case of parallel lines the function returns the coordinates of the first point of e2.
     * All the coordinates should be in 2D world coordinates
     * @param x11
     * @param y11 the first point of e1
     * @param x12
     * @param y12 the second point of e1
     * @param x21
     * @param y21 the first point of e2
     * @param x22
     * @param y22 the second point of e2
     * @return double[2] The coordinates of the intersection point. intersect_point[0]: x, intersect_point[1]: y
     */
    public static double[] calcIntersectPointOf2Lines(
        double x11, double y11, double x12, double y12, double x21, double y21, double x22, double y22) {
            // Each line is written as a·x + b·y = c, and d is the determinant. An absolute |d|
            // below 1e-7 counts as parallel and returns (x21, y21), so the test depends on
            // coordinate scale. For example, (0,0)-(2,2) against (0,2)-(2,0) gives d = -8 and the
            // point (1,1).
            final double eps = 1e-7;
            double a1, b1, c1;
            double a2, b2, c2;
            double d;
            double ipcoords[] = new double[2];

            a1 = y12 - y11;
            b1 = x11 - x12;
            c1 = a1 * x11 + b1 * y11;
            a2 = y22 - y21;
            b2 = x21 - x22;
            c2 = a2 * x21 + b2 * y21;
            d = a1 * b2 - a2 * b1;

            if (Math.abs(d) < eps) {
                ipcoords[0] = x21;
                ipcoords[1] = y21;
                return ipcoords;
            }
            ipcoords[0] = (b2 * c1 - b1 * c2) / d;
            ipcoords[1] = (a1 * c2 - a2 * c1) / d;

            return ipcoords;
    }

    /**
     * Calculates the coordinates of the intersection of two lines.
     * Each of the specified and returned points is specified, as usual, by
     * two double precision coordinates (double[2]).
     * In case of parallel lines the function returns the coordinates of the first point of e2.
     * All the coordinates should be in 2D cartesian coordinates
     * @param e1 the ends of the first line in a double[4] array: x1, y1, x2, y2
     * @param e2 the ends of the second line in a double[4] array: x1, y1, x2,
     *     y2
     * @return the coordinates of the intersection point as a double[2] array
     */
    public static double[] calcIntersectPointOf2Lines(double e1[], double e2[]) {
        // Each array needs at least four entries, x1, y1, x2, y2.
        return calcIntersectPointOf2Lines(e1[0], e1[1], e1[2], e1[3], e2[0], e2[1], e2[2], e2[3]);
    }

    public static DPoint3 calcIntersectPointOf2Lines(Line2D e1,Line2D e2){

        double l1[] = new double[4], l2[] = new double[4];
        l1[0] = e1.getX1();
        l1[1] = e1.getY1();
        l1[2] = e1.getX2();
        l1[3] = e1.getY2();
        l2[0] = e2.getX1();
        l2[1] = e2.getY1();
        l2[2] = e2.getX2();
        l2[3] = e2.getY2();
        double l[] = calcIntersectPointOf2Lines(l1,l2);
        return new DPoint3(l[0], l[1], 0);
    }

    /**
     * Calculates the side-bisecting linie of
     * the angle made by two segments. The returned line segment starts from the
     * intersection  point of the two input line segments.
     * @param l1 the first input line segment l1[0], l1[1],l1[2],l1[3]  - x1, y1, x2, y2
     * @param l2 the second input line segment  l2[0], l2[1],l2[2],l2[3]  - x1, y1, x2, y2
     * @return a line segment  stored in an array: return[0], return[1],return[2],return[3] - x1, y1, x2, y2
     */
    public static double[] calcAngleBisectingOf2Lines(double l1[], double l2[]) {

        // By the angle bisector theorem, the bisector from c meets p0–p1 at the fraction
        // d0/(d0+d1) from p0. For example, c (0,0), p0 (2,0) and p1 (0,4) give q = 0.5 and the
        // point (4/3, 4/3), which lies on y = x.
        double abcoords[] = new double[4],
               ipcoords[] = calcIntersectPointOf2Lines(l1, l2);
        DPoint3 p0 = new DPoint3(l1[0], l1[1], 0),
                p1 = new DPoint3(l2[0], l2[1], 0),
                c = new DPoint3(ipcoords[0], ipcoords[1], 0);
        double d0 = p0.distance(c), d1 = p1.distance(c);
        final double eps = 0.001;

        //To avoid running into "divide with zero" in case
        //the first ends coincide with the intersect point:
        if (Math.abs(d0) < eps) {
            p0.x = l1[2];
            p0.y = l1[3];
            d0 = p0.distance(c);
        }
        if (Math.abs(d1) < eps) {
            p1.x = l2[2];
            p1.y = l2[3];
            d1 = p1.distance(c);
        }

        double dx = p1.x - p0.x,
               dy = p1.y - p0.y,
               q = d0 / d1,
               qx = (q * dx) / (1 + q),
               qy = (q * dy) / (1 + q);

        abcoords[0] = ipcoords[0];
        abcoords[1] = ipcoords[1];
        abcoords[2] = p0.x + qx;
        abcoords[3] = p0.y + qy;

        return abcoords;
    }

    /**
     * Values are compared after rounding to float, so differences below float precision count as
     * equal. Empty and one-element arrays return true.
     */
    public static boolean regular(double a[]){
        boolean reg = true;
        float f1, f2;

        for (int i=0;i<a.length-1;i++){
            f1 = Double.valueOf(a[i]).floatValue();
            f2 = Double.valueOf(a[i+1]).floatValue();
            if (f1 != f2){
                reg = false;
                break;
            }
        }

        return reg;
    }

    /**
     * Works on bi after GeomUtil.sortAngles. It returns the position just after the last entry
     * equal to 1, wrapping past the end to 0. For example, {3,1,2} gives 2 and {2,3,1} gives 0. If
     * no entry is 1, it returns 0.
     */
    public static int detDesBondIndex(double a[], int bi[]){
        int i, index=0;

        GeomUtil.sortAngles(a,bi, null);

        for(i=0;i<bi.length;i++) {
            if(bi[i] == 1) index = i+1;
        }

        if(index >= bi.length) {
            index -= bi.length;
        }

        return index;
    }

        /**
             * Determines on which side of the bond the reference point lies.
             * @param p0 the bond's first end
             * @param p1 the bond's second end
             * @param p the reference point
             * @return -1 or +1 depending on the side of the bond the reference
             * point is on, or 0 if it lies (nearly) in the bond's direction
             * from the first end
             */
            public static int getBondSideToPoint(DPoint3 p0, DPoint3 p1, DPoint3 p) {
                // The offset of p from p0 is rotated so the bond points along +x, and z is
                // ignored. Points with positive y after rotation give -1. Only points within 0.001
                // rad of the forward direction, or at p0 itself, give 0. Points straight behind p0
                // do not give 0.
                Point2D startPoint = projectPointTo2D(p0);
                Point2D endPoint = projectPointTo2D(p1);
                Point2D interest = projectPointTo2D(p);
                double phi = Math.atan2(endPoint.getY() - startPoint.getY(),
                                        endPoint.getX() - startPoint.getX());

                AffineTransform transform = AffineTransform.getRotateInstance( -phi);
                transform.transform(new Point2D.Double(interest.getX() - startPoint.getX(),
                interest.getY() - startPoint.getY()), interest);
                double tangent = -Math.atan2(interest.getY(), interest.getX());

                final double eps = 0.001;
                if(Math.abs(tangent) < eps) return 0;
                return (int) Math.signum(tangent);
            }
            public static Point2D projectPointTo2D(DPoint3 point){
                return new Point2D.Double(point.x, point.y);
            }
    }
