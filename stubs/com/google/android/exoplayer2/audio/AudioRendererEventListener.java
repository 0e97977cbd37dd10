package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;

/**
 * Stand-in for ExoPlayer 2's AudioRendererEventListener, which is not to be had here. Nothing is
 * decoded, so the only event is the audio renderer being given its input format.
 */
public interface AudioRendererEventListener {
    void onAudioInputFormatChanged(Format format);
}
