package com.google.android.exoplayer2.audio;

import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

/**
 * Stand-in for ExoPlayer 2's MediaCodecAudioRenderer, which is not to be had here. It decodes
 * nothing: given the audio track's format it configures its processors in turn (each gets the
 * output format of the one before, starting from 16-bit PCM) and tells its listener, through the
 * event handler when it has one. It
 * offers itself as the player's clock, at the position of the audio it has played: since none is
 * played, that stays where it was last set.
 */
public class MediaCodecAudioRenderer implements Renderer, MediaClock {
    private final Handler eventHandler;
    private final AudioRendererEventListener eventListener;
    private final AudioProcessor[] audioProcessors;
    private volatile long positionUs = 0;

    /** The codec selector, DRM and capabilities are taken but not used. */
    public MediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
                                   DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                   boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                   AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities,
                                   AudioProcessor... audioProcessors) {
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
        this.audioProcessors = audioProcessors != null ? audioProcessors : new AudioProcessor[0];
    }

    /** Called by the player with the audio track it reads. */
    public void setInputFormat(final Format format) throws ExoPlaybackException {
        int channelCount = format.channelCount;
        int encoding = C.ENCODING_PCM_16BIT;
        for (AudioProcessor processor : audioProcessors) {
            try {
                processor.configure(format.sampleRate, channelCount, encoding);
            } catch (AudioProcessor.UnhandledFormatException e) {
                throw new ExoPlaybackException(e);
            }
            if (processor.isActive()) {
                channelCount = processor.getOutputChannelCount();
                encoding = processor.getOutputEncoding();
            }
        }
        if (eventListener != null && eventHandler != null) {
            eventHandler.post(new Runnable() {
                @Override
                public void run() {
                    eventListener.onAudioInputFormatChanged(format);
                }
            });
        } else if (eventListener != null) {
            eventListener.onAudioInputFormatChanged(format);
        }
    }

    @Override
    public MediaClock getMediaClock() {
        return this;
    }

    @Override
    public long getPositionUs() {
        return positionUs;
    }

    @Override
    public void resetPosition(long positionUs) {
        // Only moves the clock; ExoPlayer 2 also resets its decoder and audio output here.
        this.positionUs = positionUs;
    }
}
