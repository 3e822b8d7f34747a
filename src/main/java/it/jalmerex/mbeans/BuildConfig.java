package it.jalmerex.mbeans;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
