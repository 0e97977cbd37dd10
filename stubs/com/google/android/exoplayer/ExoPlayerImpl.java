package com.google.android.exoplayer;

import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 1's player implementation, which is not to be had here. It decodes
 * nothing: it works on the calling thread, tells listeners of state changes right away, and the
 * position runs with SystemClock.elapsedRealtime() while playWhenReady is set and the state is
 * READY.
 */
final class ExoPlayerImpl implements ExoPlayer {
    private final int rendererCount;
    private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = UNKNOWN_TIME;
    // Position at clockBaseMs; the running position adds the time since then when playing.
    private long positionMs = 0;
    private long clockBaseMs = SystemClock.elapsedRealtime();

    ExoPlayerImpl(int rendererCount) {
        this.rendererCount = rendererCount;
    }

    @Override
    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(TrackRenderer... newRenderers) {
        if (newRenderers.length != rendererCount) {
            throw new IllegalArgumentException("Expected " + rendererCount + " renderers, got " + newRenderers.length);
        }
        synchronized (this) {
            renderers = newRenderers.clone();
            durationMs = UNKNOWN_TIME;
            positionMs = 0;
        }
        setState(STATE_PREPARING);
        long durationUs = -1;
        try {
            for (TrackRenderer renderer : newRenderers) {
                if (renderer != null) {
                    renderer.prepare();
                    durationUs = Math.max(durationUs, renderer.getDurationUs());
                }
            }
        } catch (ExoPlaybackException e) {
            fail(e);
            return;
        }
        synchronized (this) {
            durationMs = durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
        }
        setState(STATE_READY);
    }

    @Override
    public synchronized int getPlaybackState() {
        return state;
    }

    @Override
    public void setPlayWhenReady(boolean newPlayWhenReady) {
        int currentState;
        synchronized (this) {
            if (playWhenReady == newPlayWhenReady) {
                return;
            }
            rebaseClock();
            playWhenReady = newPlayWhenReady;
            currentState = state;
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(newPlayWhenReady, currentState);
        }
        // Committed comes right after the state callbacks here. In ExoPlayer 1 it comes later,
        // once the playback thread has taken the change.
        for (Listener listener : listeners) {
            listener.onPlayWhenReadyCommitted();
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void seekTo(long newPositionMs) {
        long position = Math.max(0, newPositionMs);
        positionMs = durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    @Override
    public void stop() {
        setState(STATE_IDLE);
    }

    @Override
    public void release() {
        stop();
        TrackRenderer[] released;
        synchronized (this) {
            released = renderers;
            renderers = new TrackRenderer[0];
        }
        for (TrackRenderer renderer : released) {
            if (renderer != null) {
                renderer.release();
            }
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
        // Handled at once on the calling thread; a failing component stops the player like an
        // error on a playback thread would.
        try {
            target.handleMessage(messageType, message);
        } catch (ExoPlaybackException e) {
            fail(e);
        } catch (RuntimeException e) {
            fail(new ExoPlaybackException(e));
        }
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
        sendMessage(target, messageType, message);
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public synchronized long getCurrentPosition() {
        long position = positionMs;
        if (playWhenReady && state == STATE_READY) {
            position += SystemClock.elapsedRealtime() - clockBaseMs;
        }
        return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
    }

    // Freezes the running position, so the clock restarts from it after a play or state change.
    private void rebaseClock() {
        positionMs = getCurrentPosition();
        clockBaseMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        boolean currentPlayWhenReady;
        synchronized (this) {
            if (state == newState) {
                return;
            }
            rebaseClock();
            state = newState;
            currentPlayWhenReady = playWhenReady;
        }
        for (Listener listener : listeners) {
            listener.onPlayerStateChanged(currentPlayWhenReady, newState);
        }
    }

    // Goes back to IDLE first, so the error is the last thing listeners hear.
    private void fail(ExoPlaybackException error) {
        setState(STATE_IDLE);
        for (Listener listener : listeners) {
            listener.onPlayerError(error);
        }
    }
}
