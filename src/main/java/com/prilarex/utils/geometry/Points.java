/*
 * Makes fixed 2D float points: the returned anonymous AbstractPoint2DFloat captures x and y and
 * returns them unchanged from its getters.
 */
package com.prilarex.utils.geometry;

public class Points {
    public static Point2DFloat newPoint2D(final float x, final float y) {
        return new AbstractPoint2DFloat() {
            @Override
            public float getX() {
                return x;
            }

            @Override
            public float getY() {
                return y;
            }
        };
    }
}
