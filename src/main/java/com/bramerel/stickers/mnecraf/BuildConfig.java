package com.bramerel.stickers.mnecraf;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
