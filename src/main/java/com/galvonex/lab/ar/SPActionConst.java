package com.galvonex.lab.ar;

/**
 * Interface constants that intent action is from.
 */
public interface SPActionConst {

    /** Constant to launch application from service widget */
    public static final String ACTION_FROM_WIDGET = "widget";

    /** Constant to launch application from C2DM service */
    public static final String ACTION_FROM_C2DM = "c2dm";

    /** Intent extra key naming the source that replaces the URI host */
    public static final String ACTION_SOURCE = "source";

}
