/*
 * Draws a small marker across the middle of a bond whose flags have any reacting-center bit (mask
 * 0xf000) set. decorateBond asks getReactingCenterDecoratorShape for a shape built around the
 * origin, drawn vertically. It then moves that shape to the midpoint of the bond's two ending
 * points and fills it in the bond's decorator colour. The stroke field is set inside
 * getReactingCenterDecoratorShape and read by every create* helper, so those helpers only work
 * when called from there, after it is set.
 */
package beldetia.marvin.paint.internal.graphicselement.bond.decorator;

import beldetia.marvin.paint.internal.graphicselement.bond.BondConfigurer;
import beldetia.struc.MolBond;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;

public class ReactingCenterDecoration extends AbstractBondDecorator {

    private static final double sizeSpaceRatio = 0.33;

    Stroke stroke;

    @Override
    public boolean isApplicableTo(MolBond bond) {
        // The masked value is never negative, so this is true whenever any bit in 0x1000 to 0x8000
        // is set.
        return (bond.getFlags() & 0xf000) > 0;
    }

    @Override
    public void decorateBond(MolBond bond, BondConfigurer config, Graphics2D graphics2D) {
        Shape toDraw = getReactingCenterDecoratorShape(bond, config);

        // Drawing goes into a copy of the graphics, so the colour change does not leak to the
        // caller; the copy is disposed afterwards.
        Graphics2D newGraphics = (Graphics2D) graphics2D.create();
        newGraphics.setColor(getPaintingColorForDecorator(bond, config));
        newGraphics.fill(getTransformedShapeToHalfWayOnLine(toDraw,
                                                            config.getEndingPoints(bond)[0],
                                                            config.getEndingPoints(bond)[1]));

        newGraphics.dispose();
    }

    private Shape getReactingCenterDecoratorShape(MolBond bond, BondConfigurer config) {
        // reacting center bits of the bond flags
        int rcFlag = bond.getFlags() & 0xf000;

        // Half of the larger of the configured bond length and the drawn bond length; for example,
        // a configured length of 1.5 and ending points 2 apart give max(0.75, 1.0) = 1.0, so
        // spacing is 0.33.
        double size = Math.max(config.getGraphicalBondLength() / 2,config.getEndingPoints(bond)[0].distance(config.getEndingPoints(bond)[1])/2);
        double spacing = size * sizeSpaceRatio;
        double lineThickness = config.getLineWidth(bond);
        // Kept in a field because the create* helpers stroke their own lines with it, so it must
        // be assigned before the switch.
        stroke = new BasicStroke((float) lineThickness, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        Shape decoratorShape;

        // Vertical segment of length size, centred on the origin.
        Line2D line = new Line2D.Double(new Point2D.Double(0,-size/2),new Point2D.Double(0,size/2));

        // Cases in hex are 0x2000 two lines, 0x3000 one line, 0x4000 three lines, 0x5000 crossed
        // lines and 0x1000 the sheared figure.
        switch (rcFlag) {
            case 8192:
                decoratorShape = createTwoParalellLines(size, spacing);
                break;
            case 12288:
                decoratorShape = stroke.createStrokedShape(line);
                break;
            case 16384:
                decoratorShape = createThreeParalellLines(size, spacing);
                break;
            case 20480:
                decoratorShape = createCrossedLines(size, spacing);
                break;
            case 4096:
                decoratorShape = createReactingCenterShape(size, spacing);
                break;
            default:
                // Any other combination of bits gives an empty area, which fills nothing.
                decoratorShape = new Area();
                break;
        }

        return decoratorShape;
    }

    private Shape createTwoParalellLines(double size, double spacing) {
        Area a = new Area();
        // With size 1.0 and spacing 0.33, the two lines stand at x = -0.165 and x = +0.165,
        // running from y = -0.5 to y = 0.5.
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(-spacing/2, -size/2, -spacing/2, size/2)))));
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(+spacing/2, -size/2, +spacing/2, size/2)))));
        return a;
    }

    private Shape createCrossedLines(double size, double spacing) {
        Area a = new Area();
        // Each diagonal joins opposite corners of the same spacing-by-size box, so together they
        // form an X.
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(-spacing/2, -size/2, +spacing/2, size/2)))));
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(+spacing/2, -size/2, -spacing/2, size/2)))));
        return a;
    }

    private Shape createThreeParalellLines(double size, double spacing) {
        Area a = new Area();
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(-spacing/2, -size/2, -spacing/2, size/2)))));
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(0, -size/2, 0, size/2)))));
        a.add(new Area((stroke.createStrokedShape(new Line2D.Double(+spacing/2, -size/2, +spacing/2, size/2)))));
        return a;
    }

    private Shape createReactingCenterShape(double size, double spacing) {
        Area a = new Area();
        a.add(new Area(createTwoParalellLines(size,spacing)));
        // Horizontal bars of width size/2 at y = ±0.75·spacing, which is ±0.2475 for spacing 0.33.
        a.add(new Area(stroke.createStrokedShape(new Line2D.Double(-size/4, spacing*0.75, +size/4, spacing*0.75))));
        a.add(new Area(stroke.createStrokedShape(new Line2D.Double(-size/4,-spacing*0.75, +size/4,-spacing*0.75))));
        AffineTransform at = new AffineTransform();
        // A shear factor of -π/12 (about -0.262) maps x to x - 0.262·y, slanting the whole figure.
        at.shear(-Math.PI/12,0);
        return at.createTransformedShape(a);
    }
}
