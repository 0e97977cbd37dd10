package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's MediaCodecAudioTrackRenderer, which is not to be had here: takes an
 * audio track of the source and hands output buffers to its {@link #audioTrack}, which subclasses
 * may replace. It is the time source.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer {
    /** Message type for setting the volume; the message is a Float. */
    public static final int MSG_SET_VOLUME = 1;

    protected AudioTrack audioTrack;

    public MediaCodecAudioTrackRenderer(SampleSource source) {
        this(source, null, true);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys) {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        audioTrack = new AudioTrack();
    }

    @Override
    protected boolean isTimeSource() {
        return true;
    }

    @Override
    protected boolean handlesMimeType(String mimeType) {
        return MimeTypes.isAudio(mimeType) && super.handlesMimeType(mimeType);
    }

    @Override
    protected boolean processOutputBuffer(long timeUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException {
        // The codec may be null when a caller drives this path without a decoder.
        if (shouldSkip) {
            if (codec != null) {
                codec.releaseOutputBuffer(bufferIndex, false);
            }
            codecCounters.skippedOutputBufferCount++;
            return true;
        }
        int result;
        try {
            result = audioTrack.handleBuffer(buffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs);
        } catch (AudioTrack.WriteException e) {
            throw new ExoPlaybackException(e);
        }
        // Only the consumed flag is read here. ExoPlayer 1 also acts on a position discontinuity
        // reported in the result.
        if ((result & AudioTrack.RESULT_BUFFER_CONSUMED) == 0) {
            return false;
        }
        if (codec != null) {
            codec.releaseOutputBuffer(bufferIndex, false);
        }
        codecCounters.renderedOutputBufferCount++;
        return true;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_VOLUME) {
            audioTrack.setVolume((Float) message);
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
