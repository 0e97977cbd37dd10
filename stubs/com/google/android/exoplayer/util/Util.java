package com.google.android.exoplayer.util;

import android.os.Build;

/**
 * Stand-in for ExoPlayer 1's util.Util, which is not to be had here: the SDK level.
 */
public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;

    private Util() {
    }
}
