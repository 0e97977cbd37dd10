package com.pelsavia.FnPS.exoplayer2;

import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.MediaClock;

/**
 * Audio renderer that does not drive the player's clock: its audio goes to the engine through the
 * audio processors rather than to the device, so the player keeps its own clock.
 */
public class UnsynchronizedMediaCodecAudioRenderer extends MediaCodecAudioRenderer {

    /**
     * Everything is passed on unchanged; the audio processors are where the audio reaches the
     * engine.
     */
    public UnsynchronizedMediaCodecAudioRenderer(MediaCodecSelector mediaCodecSelector,
                                                 DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                                 boolean playClearSamplesWithoutKeys, Handler eventHandler,
                                                 AudioRendererEventListener eventListener,
                                                 AudioCapabilities audioCapabilities,
                                                 AudioProcessor... audioProcessors) {
        super(mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener,
                audioCapabilities, audioProcessors);
    }

    /**
     * Always null, so this renderer is not used as the playback clock.
     */
    @Override
    public MediaClock getMediaClock() {
        // When no enabled renderer gives a clock, ExoPlayer runs on its own standalone clock.
        // Returning a clock here would tie playback to this renderer's output.
        return null;
    }
}
