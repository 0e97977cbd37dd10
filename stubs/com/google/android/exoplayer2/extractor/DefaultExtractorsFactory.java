package com.google.android.exoplayer2.extractor;

/**
 * Stand-in for ExoPlayer 2's DefaultExtractorsFactory, which is not to be had here. The stand-in
 * ExtractorMediaSource reads media with Android's MediaExtractor, so there is nothing to make.
 */
public final class DefaultExtractorsFactory {
}
