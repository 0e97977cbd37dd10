package com.google.android.exoplayer.audio;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's audio.AudioTrack, which is not to be had here: takes decoded PCM
 * buffers without playing them, keeping the presentation time of the last buffer (the playback
 * position it would drive).
 */
public class AudioTrack {
    /** Bit of handleBuffer's result: the whole buffer was consumed. */
    public static final int RESULT_BUFFER_CONSUMED = 2;

    public static final class WriteException extends Exception {
        public WriteException(String message) {
            super(message);
        }
    }

    private long currentPositionUs = -1;

    public AudioTrack() {
    }

    /** Takes size bytes of buffer from offset; returns RESULT_BUFFER_CONSUMED. */
    public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
        if (buffer == null || offset < 0 || size < 0 || offset + size > buffer.capacity()) {
            throw new WriteException("Bad buffer range: offset " + offset + ", size " + size);
        }
        currentPositionUs = presentationTimeUs;
        // Always takes all; ExoPlayer 1 may take part, leaving this bit clear.
        return RESULT_BUFFER_CONSUMED;
    }

    /** Presentation time of the last buffer handled, or -1 before any. */
    public long getCurrentPositionUs() {
        return currentPositionUs;
    }

    /** Nothing is played, so there is no volume to set. */
    public void setVolume(float volume) {
    }
}
