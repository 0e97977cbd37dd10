package com.google.android.exoplayer2.drm;

/**
 * Stand-in for ExoPlayer 2's DrmSessionManager, which is not to be had here. Only passed through
 * (the project passes null); no protected content is played.
 */
public interface DrmSessionManager<T> {
}
