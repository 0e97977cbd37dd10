package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's TrackRenderer, which is not to be had here: a component of the player
 * that renders one track. The package-private hooks are what the stand-in player calls.
 */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent {
    /** Picks the renderer's track; called by the player in prepare. */
    void prepare() throws ExoPlaybackException {
    }

    /** Duration of the renderer's track in microseconds, or -1 when not known. */
    long getDurationUs() {
        // Abstract in ExoPlayer 1; here always unknown.
        return -1;
    }

    /** Called by the player when it is released. */
    void release() {
    }

    /** Whether this renderer gives the playback clock. */
    protected boolean isTimeSource() {
        return false;
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException {
    }
}
