package com.galvonex.lab.ar;

/**
 * Place chooser: the position picker under the chooser's extras. It returns RESULT_OK with int
 * KEY_LAT and KEY_LNG in E6 and String KEY_ADDRESS.
 */
public class SPPOIChooser extends SPConfigPositionPane {
    /** Id of the form node that asks; kept for the chooser's caller, not read by the picker. */
    public static final String EXTRA_POI_CHOOSER_NODE_ID = "poi_chooser_node_id";
    /** How many places may be chosen; the picker always returns one. */
    public static final String EXTRA_POI_CHOOSER_MODE = "poi_chooser_mode";
    /** Address shown at start, and searched for when no position is given. */
    public static final String EXTRA_POI_CHOOSER_ADDRESS = KEY_ADDRESS;
    /** With POI_CHOOSER_TYPE_CUSTOM the address search dialog opens at start. */
    public static final String EXTRA_POI_CHOOSER_TYPE = KEY_START_AT;

    public static final int POI_CHOOSER_SINGLE = 1;
    public static final int POI_CHOOSER_TYPE_CUSTOM = ADDRESS_START;
}
