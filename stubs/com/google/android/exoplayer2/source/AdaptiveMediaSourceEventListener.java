package com.google.android.exoplayer2.source;

import java.io.IOException;

/**
 * Stand-in for ExoPlayer 2's AdaptiveMediaSourceEventListener, which is not to be had here: the
 * listener of the DASH, HLS and SmoothStreaming sources. Those fetch nothing here, so it is never
 * told of a load error.
 */
public interface AdaptiveMediaSourceEventListener {
    void onLoadError(IOException error);
}
