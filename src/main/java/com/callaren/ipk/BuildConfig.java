package com.callaren.ipk;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
