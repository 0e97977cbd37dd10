package com.google.android.exoplayer2.source;

/**
 * Stand-in for ExoPlayer 2's TrackGroupArray, which is not to be had here. Only passed through
 * listener signatures; the stand-in player reports no track groups.
 */
public final class TrackGroupArray {
}
