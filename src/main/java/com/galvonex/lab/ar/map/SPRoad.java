/*
 * Public data holder for a route: coordinate rows plus attached points, both empty by default.
 */
package com.galvonex.lab.ar.map;

public class SPRoad {
    public String name;
    public String description;
    public int color;
    public int width;
    public double[][] route = new double[0][];
    public SPPoint[] points = new SPPoint[0];
}
