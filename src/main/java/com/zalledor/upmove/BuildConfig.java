package com.zalledor.upmove;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
