package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's DefaultLoadControl, which is not to be had here. The stand-in player
 * buffers nothing, so there is nothing to control.
 */
public final class DefaultLoadControl {
}
