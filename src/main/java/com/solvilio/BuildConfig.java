package com.solvilio;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
