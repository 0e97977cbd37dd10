package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's DefaultDashChunkSource, which is not to be had here: only its factory,
 * kept with the data source for chunks; no chunk is loaded.
 */
public final class DefaultDashChunkSource {
    private DefaultDashChunkSource() {}

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
