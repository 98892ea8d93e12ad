package com.valdemex.groundhopperfree;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
