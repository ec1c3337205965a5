package com.galvonex.lab.ar.map;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int icon=0x7f02005a;
    }

    public static final class layout {
        public static final int main=0x7f030046;
    }

    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int hello=0x7f060000;
    }
}
