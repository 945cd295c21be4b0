package com.zendavel.com.qgetprotablet;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
