package com.telrilin.travel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
