/*
 * Holds an integer rectangle as min and max corners. The no-argument form starts at the full int
 * range, and each shrink pulls min up and max down toward a point, so after one shrink of (5, 7)
 * both corners equal (5, 7).
 */
package com.galvonex.lab.ar.map;

import android.graphics.Point;

import com.google.android.maps.GeoPoint;

public class SPBounds {

    private int minX, minY;
    private int maxX, maxY;

    public SPBounds() {
        setIntMaxMin();
    }

    public SPBounds(Point min, Point max) {
        minX = min.x;
        minY = min.y;
        maxX = max.x;
        maxY = max.y;
    }

    public Point min() {
        return new Point(minX, minY);
    }

    public Point max() {
        return new Point(maxX, maxY);
    }

    public Point mid() {
        return new Point((minX + maxX)/2, (minY + maxY)/2);
    }

    public void shrink(Point point) {
        int x = point.x;
        int y = point.y;
        minX = Math.max(x, minX);
        minY = Math.max(y, minY);
        maxX = Math.min(x, maxX);
        maxY = Math.min(y, maxY);
    }

    public void shrink(GeoPoint point) {
        // Latitude becomes x and longitude y, both in microdegrees.
        shrink(new Point(point.getLatitudeE6(), point.getLongitudeE6()));
    }

    public void setIntMaxMin() {
        minX = Integer.MIN_VALUE;
        minY = Integer.MIN_VALUE;
        maxX = Integer.MAX_VALUE;
        maxY = Integer.MAX_VALUE;
    }

}
