package com.google.android.exoplayer2.source.hls;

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
 * Stand-in for ExoPlayer 2's HlsMediaSource, which is not to be had here. It keeps what it is
 * given and fetches no playlist, so it has no tracks.
 */
public final class HlsMediaSource implements MediaSource {
    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final AdaptiveMediaSourceEventListener eventListener;

    public HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory, Handler eventHandler,
                          AdaptiveMediaSourceEventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.eventListener = eventListener;
    }

    @Override
    public List<MediaFormat> getTrackFormats(Context context) {
        // Always empty: unlike ExoPlayer, no playlist is fetched, and eventHandler is dropped.
        return Collections.emptyList();
    }
}
