package com.belrinex.kantech2in1;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
