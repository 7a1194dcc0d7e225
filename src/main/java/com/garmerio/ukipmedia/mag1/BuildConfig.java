package com.garmerio.ukipmedia.mag1;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
