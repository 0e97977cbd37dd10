/*
 * Variant of the library's MediaCodec audio renderer whose isTimeSource always returns false.
 * Unlike MediaCodecAudioProxy, it leaves the parent's audio track in place, and its constructors
 * pass their arguments straight to the parent.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.Util;

public class MediaCodecAudioNoTimeSrcTrackRenderer extends MediaCodecAudioTrackRenderer {
    public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source) {
        super(source);
    }

    public MediaCodecAudioNoTimeSrcTrackRenderer(
            SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys);
    }

    public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler,
                                       EventListener eventListener) {
        super(source, eventHandler, eventListener);
    }

    public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source,
                                       DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
                                       Handler eventHandler, EventListener eventListener) {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        // Only this five-argument constructor logs the platform SDK level, under the Exoplayer
        // tag.
        FnPLog.v("Exoplayer", "OS " + Util.SDK_INT);
    }

    /**
     * Overrides the inherited isTimeSource with a constant false for every instance, so any parent
     * logic reading it sees this renderer as not the time source.
     */
    protected boolean isTimeSource() {
        return(false);
    }
}
