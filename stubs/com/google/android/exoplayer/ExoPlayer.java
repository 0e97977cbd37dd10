package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's ExoPlayer interface, which is not to be had here: only what the
 * project's ExoPlayerWrapper uses. The player made by {@link Factory#newInstance} decodes nothing;
 * it moves through its states, keeps the position with the clock and hands messages to components.
 */
public interface ExoPlayer {
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    /**
     * The stub's player never enters BUFFERING or ENDED, unlike ExoPlayer 1's player.
     */
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    /** Duration or position that is not known. */
    long UNKNOWN_TIME = -1;

    /** Gets the player's events; called on the thread that made the call causing them. */
    interface Listener {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    /** Target of {@link #sendMessage} and {@link #blockingSendMessage}. */
    interface ExoPlayerComponent {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory {
        private Factory() {
        }

        /** The buffer sizes are accepted for the caller's sake; nothing is buffered. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs) {
            return new ExoPlayerImpl(rendererCount);
        }
    }

    void addListener(Listener listener);

    void removeListener(Listener listener);

    /** Prepares every renderer, going PREPARING then READY (or back to IDLE on error). */
    void prepare(TrackRenderer... renderers);

    int getPlaybackState();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);

    /** Duration in milliseconds, or {@link #UNKNOWN_TIME}. */
    long getDuration();

    /** Position in milliseconds. */
    long getCurrentPosition();
}
