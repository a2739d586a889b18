package com.dorlatix.questtd_gartero;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
}
