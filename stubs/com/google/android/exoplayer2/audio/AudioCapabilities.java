package com.google.android.exoplayer2.audio;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's AudioCapabilities, which is not to be had here. Nothing is passed
 * through to the device here (no HDMI or encoded output), so every context gets the same plain
 * PCM capabilities.
 */
public final class AudioCapabilities {
    private static final AudioCapabilities PCM_ONLY = new AudioCapabilities();

    private AudioCapabilities() {}

    public static AudioCapabilities getCapabilities(Context context) {
        return PCM_ONLY;
    }
}
