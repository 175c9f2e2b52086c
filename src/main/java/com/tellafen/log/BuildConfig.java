package com.tellafen.log;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
