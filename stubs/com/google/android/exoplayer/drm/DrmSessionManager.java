package com.google.android.exoplayer.drm;

/**
 * Stand-in for ExoPlayer 1's drm.DrmSessionManager, which is not to be had here: only passed
 * (as null) to renderers, which support no DRM.
 */
public interface DrmSessionManager {
}
