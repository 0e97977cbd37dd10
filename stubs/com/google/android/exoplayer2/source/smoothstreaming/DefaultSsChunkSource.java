package com.google.android.exoplayer2.source.smoothstreaming;

import com.google.android.exoplayer2.upstream.DataSource;

/**
 * Stand-in for ExoPlayer 2's DefaultSsChunkSource, which is not to be had here: only its factory,
 * kept with the data source for chunks; no chunk is loaded.
 */
public final class DefaultSsChunkSource {
    private DefaultSsChunkSource() {}

    public static final class Factory {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            this.dataSourceFactory = dataSourceFactory;
        }
    }
}
