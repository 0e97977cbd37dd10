package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's TrackSelection, which is not to be had here: only its factory type.
 * The stand-in player reads every track and selects none.
 */
public interface TrackSelection {
    interface Factory {
    }
}
