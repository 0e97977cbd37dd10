/*
 * Replaces the parent renderer's audio track with an AudioTrackProxy, so decoded PCM can be tapped
 * through the proxy's AudioSource. Every constructor funnels into the five-argument one, which
 * builds the proxy right after the parent constructor returns. getAudioTrackProxy then hands out
 * that same instance.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioProxy extends MediaCodecAudioTrackRenderer {
    private AudioTrackProxy audioTrack = null;

    public MediaCodecAudioProxy(SampleSource source) {
        // The shorter forms default to no DRM manager, clear samples played without keys, and no
        // event handler or listener.
        this(source, null, true);
    }

    public MediaCodecAudioProxy(SampleSource source,
                           DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys) {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioProxy(SampleSource source, Handler eventHandler,
                           EventListener eventListener) {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioProxy(SampleSource source,
        DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
        Handler eventHandler, EventListener eventListener) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        super.audioTrack = createAudioTrack();
    }

    protected AudioTrack createAudioTrack() {
        // isTimeSource() is dispatched virtually, so a subclass returning false gets a proxy whose
        // handleBuffer skips the parent track.
        audioTrack = new AudioTrackProxy(isTimeSource());
        return(audioTrack);
    }

    public AudioTrackProxy getAudioTrackProxy() {
        return(audioTrack);
    }
}
