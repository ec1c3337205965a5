/*
 * Data holder for a named map point with an icon and coordinates.
 */
package com.galvonex.lab.ar.map;

public class SPPoint {
    String name;
    String description;
    String iconUrl;
    double latitude;
    double longitude;
}
