package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Timeline, which is not to be had here. Only passed through listener
 * signatures; the stand-in player reports no timeline.
 */
public final class Timeline {
}
