package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's CodecCounters, which is not to be had here: counts of output buffers.
 */
public final class CodecCounters {
    public int skippedOutputBufferCount;
    public int renderedOutputBufferCount;
}
