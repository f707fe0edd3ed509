package com.jalviro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
