package com.google.android.exoplayer2.upstream;

/**
 * Stand-in for ExoPlayer 2's DefaultBandwidthMeter, which is not to be had here. Nothing is
 * fetched, so there is no bandwidth to measure.
 */
public final class DefaultBandwidthMeter {
}
