package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's ExoPlaybackException, which is not to be had here: the error a player
 * reports to its listeners, holding what went wrong as its cause.
 */
public final class ExoPlaybackException extends Exception {
    /**
     * No error type here; ExoPlayer 2 marks source, renderer and unexpected errors apart.
     */
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
