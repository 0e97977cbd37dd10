/*
 * Same native audio renderer, except that it reports itself as not being a time source, so it does
 * not set the playback clock. Only the five-argument constructor logs the SDK version; the other
 * constructors call the parent directly and do not log.
 */
package com.pelsavia;

import android.os.Handler;

import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.Util;

public class MediaCodecAudioNoTimeSrcEngineRenderer extends MediaCodecAudioEngineRenderer {


    public MediaCodecAudioNoTimeSrcEngineRenderer(SampleSource source) {
        super(source);
    }

    public MediaCodecAudioNoTimeSrcEngineRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys);
    }

    public MediaCodecAudioNoTimeSrcEngineRenderer(SampleSource source, Handler eventHandler, EventListener eventListener) {
        super(source, eventHandler, eventListener);
    }

    public MediaCodecAudioNoTimeSrcEngineRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        FnPLog.v("Exoplayer", "OS " + Util.SDK_INT);
    }

    @Override
    protected boolean isTimeSource() {
        return false;
    }
}
