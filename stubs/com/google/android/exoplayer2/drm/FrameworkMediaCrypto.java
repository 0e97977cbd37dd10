package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's FrameworkMediaCrypto, which is not to be had here: only the type
 * argument of DrmSessionManager.
 */
public final class FrameworkMediaCrypto {
    private FrameworkMediaCrypto() {}
}
