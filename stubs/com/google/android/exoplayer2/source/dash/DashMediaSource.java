package com.google.android.exoplayer2.source.dash;

import android.content.Context;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's DashMediaSource, which is not to be had here. It keeps what it is
 * given and fetches no manifest, so it has no tracks.
 */
public final class DashMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory manifestDataSourceFactory;
    private final DefaultDashChunkSource.Factory chunkSourceFactory;
    private final AdaptiveMediaSourceEventListener eventListener;

    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
                           DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler,
                           AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
        this.manifestDataSourceFactory = manifestDataSourceFactory;
        this.chunkSourceFactory = chunkSourceFactory;
        this.eventListener = eventListener;
    }

    @Override
    public List<MediaFormat> getTrackFormats(Context context) {
        // Always empty: unlike ExoPlayer, no manifest is fetched here, and eventHandler is
        // dropped.
        return Collections.emptyList();
    }
}
