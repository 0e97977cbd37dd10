package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's MediaCodecVideoTrackRenderer, which is not to be had here: takes the
 * video track of the source and, once it has it, tells its listener the track's width and height
 * on the event handler. It keeps the surface set by {@link #MSG_SET_SURFACE} and decodes nothing.
 */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer {
    public interface EventListener extends MediaCodecTrackRenderer.EventListener {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    /** Message type for setting the output Surface (or null). */
    public static final int MSG_SET_SURFACE = 1;

    private final Handler eventHandler;
    private final EventListener eventListener;
    private Surface surface;

    /** Scaling, joining, frame release and dropped-frame settings don't apply when nothing is decoded. */
    public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, int videoScalingMode, long allowedJoiningTimeMs,
            SmoothFrameReleaseTimeHelper frameReleaseTimeHelper, Handler eventHandler,
            EventListener eventListener, int maxDroppedFrameCountToNotify) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    protected boolean handlesMimeType(String mimeType) {
        return MimeTypes.isVideo(mimeType) && super.handlesMimeType(mimeType);
    }

    @Override
    void onTrackEnabled(MediaFormat format) {
        if (eventHandler == null || eventListener == null
                || !format.containsKey(MediaFormat.KEY_WIDTH) || !format.containsKey(MediaFormat.KEY_HEIGHT)) {
            return;
        }
        final int width = format.getInteger(MediaFormat.KEY_WIDTH);
        final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                // The pixel ratio is always 1 here, where ExoPlayer 1 takes it from the format.
                eventListener.onVideoSizeChanged(width, height, 1f);
            }
        });
    }

    @Override
    protected boolean processOutputBuffer(long timeUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException {
        // Skipped buffers are dropped, others rendered when there is a surface. The codec may be
        // null when a caller drives this path without a decoder.
        if (codec != null) {
            codec.releaseOutputBuffer(bufferIndex, !shouldSkip && surface != null);
        }
        if (shouldSkip) {
            codecCounters.skippedOutputBufferCount++;
        } else {
            codecCounters.renderedOutputBufferCount++;
        }
        return true;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        if (messageType == MSG_SET_SURFACE) {
            // Only stores the surface. ExoPlayer 1 also applies it to the codec and later calls
            // onDrawnToSurface, which this stub never calls.
            surface = (Surface) message;
        } else {
            super.handleMessage(messageType, message);
        }
    }
}
