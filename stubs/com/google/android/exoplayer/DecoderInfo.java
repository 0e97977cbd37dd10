package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's DecoderInfo, which is not to be had here: a decoder's name and
 * whether it is adaptive.
 */
public final class DecoderInfo {
    public final String name;
    public final boolean adaptive;

    public DecoderInfo(String name, boolean adaptive) {
        this.name = name;
        this.adaptive = adaptive;
    }
}
