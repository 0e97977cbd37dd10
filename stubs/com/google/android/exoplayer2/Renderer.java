package com.google.android.exoplayer2;

import com.google.android.exoplayer2.util.MediaClock;

/**
 * Stand-in for ExoPlayer 2's Renderer, which is not to be had here: a renderer may offer the clock
 * the player follows, and is told where playback starts again (after prepare and seeks).
 */
public interface Renderer {
    /** The clock the player should follow, or null to leave the player on its own clock. */
    MediaClock getMediaClock();

    void resetPosition(long positionUs);
}
