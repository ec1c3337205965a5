package com.galvonex.lab.ar;

/**
 * A point with double coordinates, such as a TWD97 easting (x) and northing (y).
 */
public class PointD {
	public double x;
	public double y;

	public PointD(double x, double y) {
		this.x = x;
		this.y = y;
	}
}
