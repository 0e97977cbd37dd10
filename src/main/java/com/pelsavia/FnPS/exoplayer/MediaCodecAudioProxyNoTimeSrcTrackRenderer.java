/*
 * MediaCodecAudioProxy whose proxy track is built with isTimeSource false. AudioTrackProxy then
 * skips the parent track's handleBuffer, reports every buffer consumed, and only pushes the data
 * to its AudioSource.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioProxyNoTimeSrcTrackRenderer extends MediaCodecAudioProxy {
    /**
     * @param source The upstream source from which the renderer obtains samples.
     */
    public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source) {
        // The shorter constructors fill in no DRM manager, clear samples playable without keys,
        // and no handler or listener, then chain to the five-argument form.
        this(source, null, true);
    }

    public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source,
                                    DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys) {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler,
                                    EventListener eventListener) {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source,
                                    DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                    Handler eventHandler, EventListener eventListener) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
    }

    /**
     * Called from MediaCodecAudioProxy's constructor through createAudioTrack, before this class's
     * own fields are set, so it must not depend on any of them.
     */
    protected boolean isTimeSource() {
        return(false);
    }
}
