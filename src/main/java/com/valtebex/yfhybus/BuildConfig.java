package com.valtebex.yfhybus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
