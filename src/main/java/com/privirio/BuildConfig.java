package com.privirio;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
