package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's SmoothFrameReleaseTimeHelper, which is not to be had here: it is only
 * handed to the video renderer, which releases no frames, so it holds nothing.
 */
public class SmoothFrameReleaseTimeHelper {
    /**
     * Both arguments are ignored; ExoPlayer 1 uses them to time frames to the display's vsync.
     */
    public SmoothFrameReleaseTimeHelper(float primaryDisplayRefreshRate, boolean usePrimaryDisplayVsync) {
    }
}
