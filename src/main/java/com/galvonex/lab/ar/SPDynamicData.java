package com.galvonex.lab.ar;

/**
 * Pane ids of the screens that forms open on demand.
 */
public class SPDynamicData {
    /**
     * The place chooser a form's address field opens. The position picker already returns what
     * it must (int "lat"/"lng" in E6 and "address"), so it serves as the chooser.
     */
    public static final int DISPLAY_POICHOOSER = SPApp.ACTIVITY_CONFIG_POSITION_PANE;
}
