package com.google.android.exoplayer2.source;

import android.content.Context;
import android.media.MediaFormat;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for ExoPlayer 2's MediaSource, which is not to be had here: what the stand-in player
 * prepares from. It gives the player the formats of the media's tracks.
 */
public interface MediaSource {
    List<MediaFormat> getTrackFormats(Context context) throws IOException;
}
