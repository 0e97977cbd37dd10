package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Stand-in for ExoPlayer 1's MediaCodecTrackRenderer, which is not to be had here. In prepare it
 * enables the first track of its source whose MIME type it handles and no other renderer has; it
 * runs no decoder. The protected methods are the hooks subclasses override; processOutputBuffer
 * is the output path a caller drives with a codec's buffers.
 */
public abstract class MediaCodecTrackRenderer extends TrackRenderer {
    public interface EventListener {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception {
        public final String diagnosticInfo;

        public DecoderInitializationException(String message, Throwable cause, String diagnosticInfo) {
            super(message, cause);
            this.diagnosticInfo = diagnosticInfo;
        }
    }

    protected final CodecCounters codecCounters = new CodecCounters();
    private final SampleSource source;
    private MediaFormat format;

    /** DRM is not supported here, and events are sent only by the video renderer. */
    public MediaCodecTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        this.source = source;
    }

    @Override
    void prepare() throws ExoPlaybackException {
        try {
            source.prepare();
        } catch (IOException e) {
            throw new ExoPlaybackException(e);
        }
        for (int i = 0; format == null && i < source.getTrackCount(); i++) {
            MediaFormat trackFormat = source.getTrackFormat(i);
            if (handlesMimeType(trackFormat.getString(MediaFormat.KEY_MIME)) && source.enable(i)) {
                format = trackFormat;
                onTrackEnabled(trackFormat);
            }
        }
    }

    /** Called once the renderer has its track. */
    void onTrackEnabled(MediaFormat trackFormat) {
    }

    @Override
    long getDurationUs() {
        return format != null && format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : -1;
    }

    @Override
    void release() {
        // Releases only the source. ExoPlayer 1 also releases its codec, which this stub never
        // creates.
        source.release();
    }

    protected DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        return MediaCodecUtil.getDecoderInfo(mimeType, requiresSecureDecoder);
    }

    protected void configureCodec(MediaCodec codec, String codecName, MediaFormat format, MediaCrypto crypto) {
        codec.configure(format, null, crypto, 0);
    }

    protected boolean handlesMimeType(String mimeType) {
        return MimeTypes.isAudio(mimeType) || MimeTypes.isVideo(mimeType);
    }

    protected void onOutputFormatChanged(MediaFormat format) {
    }

    /** Handles one output buffer of the codec; true when the buffer is done with. */
    protected abstract boolean processOutputBuffer(long timeUs, long elapsedRealtimeUs, MediaCodec codec,
            ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException;
}
