package com.android.memo;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
