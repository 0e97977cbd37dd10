package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DataSource, which is not to be had here: only the factory type that
 * media sources are given. The stand-in sources read through Android's MediaExtractor instead.
 */
public interface DataSource {
    interface Factory {
    }
}
