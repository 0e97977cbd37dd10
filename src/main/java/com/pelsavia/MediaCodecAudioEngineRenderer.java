/*
 * Extends ExoPlayer's MediaCodec track renderer for audio, but passes each decoded output buffer
 * to native code instead of playing it itself. The constructor first creates a native track and
 * then a native source bound to it, and keeps both handles. processOutputBuffer pushes every
 * buffer that is not skipped to that source and then returns it to the codec. AC3 and E-AC3
 * streams go through a raw decoder that is configured with the raw audio MIME type. The renderer
 * reports itself as a time source and ignores volume messages.
 */
package com.pelsavia;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.MimeTypes;

import java.nio.ByteBuffer;

/**
 * MediaCodec based audio renderer.
 */
@TargetApi(16)
public class MediaCodecAudioEngineRenderer extends MediaCodecTrackRenderer {

    /**
     * Message type for setting the volume; ignored by this renderer.
     */
    public static final int MSG_SET_VOLUME = 1;

    /**
     * Decoder chosen for AC3 and E-AC3; configureCodec compares the codec name with this value to
     * decide whether to swap the MIME type.
     */
    private static final String RAW_DECODER_NAME = "OMX.google.raw.decoder";

    /**
     * Output encoding fixed at construction; only AC3 and E-AC3 change which decoder is picked.
     */
    private final int encoding;

    /**
     * Native handles; track_ must exist before source_, because createSource is given the track
     * handle.
     */
    private long track_;
    private long source_;

    /**
     * Defaults to no DRM, clear samples played without keys, no event handler, and the default encoding.
     */
    public MediaCodecAudioEngineRenderer(SampleSource source) {
        this(source, null, true);
    }

    public MediaCodecAudioEngineRenderer(SampleSource source, DrmSessionManager drmSessionManager,
                                         boolean playClearSamplesWithoutKeys) {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioEngineRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioEngineRenderer(SampleSource source, DrmSessionManager drmSessionManager,
                                         boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        // Uses AudioFormat.ENCODING_DEFAULT, so the normal decoder lookup of the base class
        // applies.
        this(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
                AudioFormat.ENCODING_DEFAULT);
    }

    public MediaCodecAudioEngineRenderer(SampleSource source, DrmSessionManager drmSessionManager,
                                         boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener, int encoding) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        this.encoding = encoding;

        track_ = createTrack();
        source_ = createSource(track_);
    }

    private native long createSource(long addr);

    private native long createTrack();

    /**
     * Hands a decoded buffer and its BufferInfo (offset, size, presentation time, flags) to the
     * native source behind the given handle.
     */
    private native void pushBuffer(long addr, ByteBuffer data, MediaCodec.BufferInfo bufferInfo);

    @Override
    protected DecoderInfo getDecoderInfo(String mimeType, boolean requiresSecureDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        // AC3 and E-AC3 go through the raw decoder
        return encoding == AudioFormat.ENCODING_AC3 || encoding == AudioFormat.ENCODING_E_AC3
                ? new DecoderInfo(RAW_DECODER_NAME, true)
                : super.getDecoderInfo(mimeType, requiresSecureDecoder);
    }

    @Override
    protected void configureCodec(MediaCodec codec, String codecName, MediaFormat format,
                                  MediaCrypto crypto) {
        // For the raw decoder the format is set to raw audio only for the configure call and then
        // restored, so later code reading the format still sees the stream's real MIME type; no
        // output surface is passed.
        if (RAW_DECODER_NAME.equals(codecName)) {
            // Override the MIME type used to configure the codec if we are using a raw decoder.
            String codecMimeType = format.getString(MediaFormat.KEY_MIME);
            format.setString(MediaFormat.KEY_MIME, MimeTypes.AUDIO_RAW);
            codec.configure(format, null, crypto, 0);
            format.setString(MediaFormat.KEY_MIME, codecMimeType);
        } else {
            codec.configure(format, null, crypto, 0);
        }
    }


    @Override
    protected boolean isTimeSource() {
        // Marks this renderer as the player's time source; the NoTimeSrc subclass returns false
        // instead.
        return true;
    }

    @Override
    protected boolean handlesMimeType(String mimeType) {
        // Accepts only audio MIME types that the base renderer also accepts.
        return MimeTypes.isAudio(mimeType) && super.handlesMimeType(mimeType);
    }

    /**
     * Empty on purpose: format changes are not passed to the native side.
     */
    @Override
    protected void onOutputFormatChanged(MediaFormat format) {
    }

    @Override
    protected boolean processOutputBuffer(long timeUs, long elapsedRealtimeUs, MediaCodec codec,
                                          ByteBuffer buffer, MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip)
            throws ExoPlaybackException {
        // A skipped buffer is returned to the codec without being pushed and is counted as
        // skipped; returning true tells the base class the buffer was consumed.
        if (shouldSkip) {
            codec.releaseOutputBuffer(bufferIndex, false);
            codecCounters.skippedOutputBufferCount++;
            return true;
        }

        // The push must come before the release, since releaseOutputBuffer hands the buffer back
        // to the codec, which may then overwrite it.
        pushBuffer(source_, buffer, bufferInfo);
        codec.releaseOutputBuffer(bufferIndex, false);
        codecCounters.renderedOutputBufferCount++;

        return true;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
        // Volume messages end here without any effect; every other message type goes to the base
        // class.
        if (messageType == MSG_SET_VOLUME) {
            // Volume messages are ignored
        } else {
            super.handleMessage(messageType, message);
        }
    }

}
