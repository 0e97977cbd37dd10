package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 2's AudioProcessor, which is not to be had here: a step that decoded PCM
 * goes through on its way out. configure is told the input format and answers whether it changed;
 * input is queued, and the output taken, buffer by buffer.
 */
public interface AudioProcessor {

    final class UnhandledFormatException extends Exception {
        public UnhandledFormatException(int sampleRateHz, int channelCount, @C.PcmEncoding int encoding) {
            super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels, encoding " + encoding);
        }
    }

    boolean configure(int sampleRateHz, int channelCount, @C.PcmEncoding int encoding)
            throws UnhandledFormatException;

    boolean isActive();

    int getOutputChannelCount();

    @C.PcmEncoding int getOutputEncoding();

    void queueInput(ByteBuffer input);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void release();
}
