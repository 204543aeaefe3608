/*
 * Base for float 2-D points that builds squared distance and addition from getX and getY alone, so
 * a subclass only supplies the coordinates; sums come back as new points from Points.newPoint2D.
 */
package com.prilarex.utils.geometry;

public abstract class AbstractPoint2DFloat implements Point2DFloat {
    @Override
    public Point2DFloat clone() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public float distanceSq(Point2DFloat p) {
        final float dx = getX() - p.getX();
        final float dy = getY() - p.getY();
        return dx * dx + dy * dy;
    }

    @Override
    public float distanceSq(float x, float y) {
        final float dx = getX() - x;
        final float dy = getY() - y;
        return dx * dx + dy * dy;
    }

    @Override
    public Point2DFloat plus(Point2DFloat p) {
        return Points.newPoint2D(getX() + p.getX(), getY() + p.getY());
    }
}
