/*
 * Pairs latitude and longitude in degrees and converts to and from the map's microdegree GeoPoint.
 */
package com.galvonex.lab.ar.map;

import com.google.android.maps.GeoPoint;

public class SPLatLng {

    public double lat;
    public double lng;

    public SPLatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public GeoPoint toGeoPoint() {
        // The int cast truncates toward zero, so 12.3456789 becomes 12345678 and sub-microdegree
        // precision is lost.
        return new GeoPoint(
                (int)(lat * 1E6),
                (int)(lng * 1E6)
        );
    }

    @Override
    public SPLatLng clone() {
        return new SPLatLng(lat, lng);
    }

    public static SPLatLng fromGeoPoint(GeoPoint point) {
        return new SPLatLng(
                point.getLatitudeE6()/1E6,
                point.getLongitudeE6()/1E6
        );
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
