package com.google.android.exoplayer;

import android.media.MediaFormat;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 1's SampleSource, which is not to be had here: a media shared by several
 * renderers, each of which enables one of its tracks.
 */
public interface SampleSource {
    /** Reads the track formats; later calls do nothing. */
    void prepare() throws IOException;

    int getTrackCount();

    MediaFormat getTrackFormat(int track);

    /** Enables a track for one renderer; false if another renderer has it already. */
    boolean enable(int track);

    /** Called once by each renderer when the player is released. */
    void release();
}
