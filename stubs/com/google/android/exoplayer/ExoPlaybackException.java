package com.google.android.exoplayer;

/**
 * Stand-in for ExoPlayer 1's ExoPlaybackException, which is not to be had here: the checked
 * exception of playback errors, wrapping their cause.
 */
public class ExoPlaybackException extends Exception {
    /**
     * ExoPlayer 1 also has constructors taking a message; this stub has only the cause one.
     */
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
