package com.pelsavia.FnPS.exoplayer;

import android.annotation.TargetApi;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

/**
 * Proxies decoded PCM to an AudioSource; only a time-source instance also passes the data to the
 * ExoPlayer audio track.
 */
@TargetApi(16)
public class AudioTrackProxy extends AudioTrack {
    private myAudioSource mySource = null;
    private ByteBuffer myDirectBuffer = null;
    private int allocatedSize = 0;
    private boolean isTimeSource = false;

    private class myAudioSource extends AudioSource {
        private int fnpsID = -1;
        private AudioSink audioSink = null;

        public int getSourceID() {
            return (fnpsID);
        }

        public void initializeSink(int theFnPSID, AudioSink sink) {
            if (theFnPSID < 0) {
                FnPLog.v("EPlyr", "Unable to initialize the source ID");
            }
            fnpsID = theFnPSID;
            audioSink = sink;
        }

        public void push(ByteBuffer buffer, int offset, int size) {
            audioSink.push(buffer, offset, size);
        }
    }

    /**
     * The flag fixes for this track's lifetime whether it forwards to the parent.
     */
    public AudioTrackProxy(boolean theIsTimeSource) {
        super();
        mySource = new myAudioSource();
         isTimeSource = theIsTimeSource;
    }

    public AudioSource getAudioSource() {
        return (mySource);
    }

    @Override
    public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
        // The parent track only sees the data when this proxy is the time source, so playback
        // position is driven from here, and its result goes back to the renderer.
        int result = RESULT_BUFFER_CONSUMED;
        if (isTimeSource) {
            result = super.handleBuffer(buffer, offset, size, presentationTimeUs);
        }
        // Every buffer is pushed regardless of isTimeSource, once the track has consumed it (the
        // renderer hands a partly written buffer again), so the sink needs initializeSink called
        // first or push has no sink to use.
        if ((result & RESULT_BUFFER_CONSUMED) != 0) {
            mySource.push(buffer, offset, size);
        }

        return(result);
    }
}
