package com.galvonex.lab.ar;

/**
 * Marker shared by the index search and the database adapter. It declares no names, so the
 * constants of SPIndexSearch and SPNearbyConst stay unambiguous.
 */
public interface SPIndexConst {
}
