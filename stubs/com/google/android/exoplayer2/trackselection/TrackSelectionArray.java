package com.google.android.exoplayer2.trackselection;

/**
 * Stand-in for ExoPlayer 2's TrackSelectionArray, which is not to be had here. Only passed through
 * listener signatures; the stand-in player reports no selections.
 */
public final class TrackSelectionArray {
}
