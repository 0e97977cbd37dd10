package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's ExtractorMediaSource, which is not to be had here. It reads the
 * media's track formats with Android's MediaExtractor (the data source and extractors factory are
 * kept but not used); a failure to read is thrown on to the player and told to the listener,
 * through the event handler when there is one.
 */
public final class ExtractorMediaSource implements MediaSource {

    public interface EventListener {
        void onLoadError(IOException error);
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;
    private final DefaultExtractorsFactory extractorsFactory;
    private final Handler eventHandler;
    private final EventListener eventListener;

    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
                                DefaultExtractorsFactory extractorsFactory, Handler eventHandler,
                                EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
        this.extractorsFactory = extractorsFactory;
        this.eventHandler = eventHandler;
        this.eventListener = eventListener;
    }

    @Override
    public List<MediaFormat> getTrackFormats(Context context) throws IOException {
        // Reads synchronously on the calling thread through MediaExtractor and ignores the data
        // source and extractors, whereas ExoPlayer's source loads on its own loader thread.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, uri, null);
            List<MediaFormat> formats = new ArrayList<MediaFormat>();
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                formats.add(extractor.getTrackFormat(i));
            }
            return formats;
        } catch (final IOException e) {
            if (eventListener != null && eventHandler != null) {
                eventHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        eventListener.onLoadError(e);
                    }
                });
            } else if (eventListener != null) {
                eventListener.onLoadError(e);
            }
            throw e;
        } finally {
            extractor.release();
        }
    }
}
