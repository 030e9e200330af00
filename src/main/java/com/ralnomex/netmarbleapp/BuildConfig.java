package com.ralnomex.netmarbleapp;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
