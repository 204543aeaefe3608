/*
 * Float 2-D point contract: coordinate getters, squared distance to a point or to raw coordinates,
 * and vector addition.
 */
package com.prilarex.utils.geometry;

public interface Point2DFloat {
    public float getX();
    public float getY();
    public Point2DFloat clone();
    public float distanceSq(Point2DFloat p);
    public float distanceSq(float x, float y);
    public Point2DFloat plus(Point2DFloat p);
}
