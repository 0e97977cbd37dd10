package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for ExoPlayer 1's FrameworkSampleSource, which is not to be had here: reads the track
 * formats of the media with Android's MediaExtractor. The extractor is released when all of the
 * downstream renderers have released the source.
 */
public final class FrameworkSampleSource implements SampleSource {
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private int remainingRenderers;
    private MediaExtractor extractor;
    private MediaFormat[] formats;
    private boolean[] enabled;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers, int downstreamRendererCount) {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
        this.remainingRenderers = downstreamRendererCount;
    }

    @Override
    public synchronized void prepare() throws IOException {
        if (formats != null) {
            return;
        }
        MediaExtractor newExtractor = new MediaExtractor();
        try {
            newExtractor.setDataSource(context, uri, headers);
        } catch (IOException e) {
            newExtractor.release();
            throw e;
        }
        MediaFormat[] newFormats = new MediaFormat[newExtractor.getTrackCount()];
        for (int i = 0; i < newFormats.length; i++) {
            newFormats[i] = newExtractor.getTrackFormat(i);
        }
        extractor = newExtractor;
        formats = newFormats;
        enabled = new boolean[newFormats.length];
    }

    @Override
    public synchronized int getTrackCount() {
        checkPrepared();
        return formats.length;
    }

    @Override
    public synchronized MediaFormat getTrackFormat(int track) {
        checkPrepared();
        return formats[track];
    }

    @Override
    public synchronized boolean enable(int track) {
        checkPrepared();
        if (enabled[track]) {
            return false;
        }
        // No samples are read, so the extractor selects no track (Robolectric's selects one only).
        enabled[track] = true;
        return true;
    }

    @Override
    public synchronized void release() {
        if (--remainingRenderers <= 0 && extractor != null) {
            extractor.release();
            extractor = null;
        }
    }

    private void checkPrepared() {
        if (formats == null) {
            throw new IllegalStateException("Source is not prepared");
        }
    }
}
