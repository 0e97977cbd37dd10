package com.google.android.exoplayer2.decoder;

/**
 * Stand-in for ExoPlayer 2's DecoderCounters, which are not to be had here. Only passed through
 * listener signatures; nothing is decoded, so nothing is counted.
 */
public final class DecoderCounters {
}
