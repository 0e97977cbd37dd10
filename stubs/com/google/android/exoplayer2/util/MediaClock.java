package com.google.android.exoplayer2.util;

/**
 * Stand-in for ExoPlayer 2's MediaClock, which is not to be had here: a playback position, in
 * microseconds, that a renderer offers the player.
 */
public interface MediaClock {
    long getPositionUs();
}
