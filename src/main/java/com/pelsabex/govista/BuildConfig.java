package com.pelsabex.govista;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
