package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Stand-in for ExoPlayer 2's DefaultDataSourceFactory, which is not to be had here. It keeps what
 * it is given (the bandwidth meter may be null); the stand-in sources do not read through it.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
    private final Context context;
    private final DefaultBandwidthMeter bandwidthMeter;
    private final HttpDataSource.Factory httpDataSourceFactory;

    public DefaultDataSourceFactory(Context context, DefaultBandwidthMeter bandwidthMeter,
                                    HttpDataSource.Factory httpDataSourceFactory) {
        this.context = context;
        this.bandwidthMeter = bandwidthMeter;
        this.httpDataSourceFactory = httpDataSourceFactory;
    }
}
