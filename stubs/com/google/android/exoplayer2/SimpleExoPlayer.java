/*
 * Unlike ExoPlayer, this stub never calls onTimelineChanged, onTracksChanged, onLoadingChanged or
 * onPositionDiscontinuity, so listeners hear only of state changes and errors.
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.util.MediaClock;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for ExoPlayer 2's SimpleExoPlayer, which is not to be had here. It decodes nothing: it
 * builds its audio renderers through buildAudioRenderers(..., buildAudioProcessors(), out), reads
 * the track formats of the media source on prepare (BUFFERING, then READY), reports the video size,
 * configures the audio renderers' processors with the audio track's format, and keeps the position
 * with the clock a renderer offers, else with its own clock that runs while playing and ready. A
 * seek on a prepared player goes through BUFFERING back to its state. The state changes at once;
 * listeners are told later, in order, through a Handler on the calling thread's looper, or on the
 * looper of the thread that built the player (else the main looper) when the caller has none.
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** Marks an int holding an extension renderer mode. No extension renderers exist here. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ExtensionRendererMode {}

    public interface VideoListener {
        void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio);
        void onRenderedFirstFrame();
    }

    private final Context context;
    private final Handler eventHandler;
    private final Renderer[] renderers;
    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<EventListener>();
    private volatile VideoListener videoListener;
    private volatile AudioRendererEventListener audioDebugListener;
    private volatile VideoRendererEventListener videoDebugListener;
    private volatile MetadataOutput metadataOutput;
    private volatile Surface surface;
    private volatile float volume = 1f;

    private int playbackState = STATE_IDLE;
    private boolean playWhenReady = false;
    private long durationMs = C.TIME_UNSET;
    private long positionMs = 0;
    private long positionTakenAtMs = SystemClock.elapsedRealtime();

    /** Hands the audio renderers' events on to the audio debug listener. */
    private final AudioRendererEventListener audioEvents = new AudioRendererEventListener() {
        @Override
        public void onAudioInputFormatChanged(Format format) {
            AudioRendererEventListener listener = audioDebugListener;
            if (listener != null) {
                listener.onAudioInputFormatChanged(format);
            }
        }
    };

    /**
     * The track selector, load control and video joining time are taken but not used: every track
     * is read, nothing is buffered and there is no video renderer.
     */
    protected SimpleExoPlayer(Context context, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl,
                              DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                              @ExtensionRendererMode int extensionRendererMode, long allowedVideoJoiningTimeMs) {
        this.context = context;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        eventHandler = new Handler(looper);
        ArrayList<Renderer> out = new ArrayList<Renderer>();
        // Only audio renderers are built, unlike ExoPlayer, which also builds video, text and
        // metadata renderers.
        buildAudioRenderers(context, eventHandler, drmSessionManager, extensionRendererMode, audioEvents,
                buildAudioProcessors(), out);
        renderers = out.toArray(new Renderer[out.size()]);
    }

    public AudioProcessor[] buildAudioProcessors() {
        return new AudioProcessor[0];
    }

    public void buildAudioRenderers(Context context, Handler mainHandler,
                                    DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
                                    @ExtensionRendererMode int extensionRendererMode,
                                    AudioRendererEventListener eventListener, AudioProcessor[] audioProcessors,
                                    ArrayList<Renderer> out) {
        out.add(new MediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler,
                eventListener, AudioCapabilities.getCapabilities(context), audioProcessors));
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        audioDebugListener = listener;
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        videoDebugListener = listener;
    }

    /** Kept, but never told anything: no metadata is read here. */
    public void setMetadataOutput(MetadataOutput output) {
        metadataOutput = output;
    }

    /**
     * The surface is only stored, unlike ExoPlayer, which hands it to its video renderers, so
     * onRenderedFirstFrame is never called.
     */
    public void setVideoSurface(Surface surface) {
        this.surface = surface;
    }

    /**
     * The volume is only stored and never passed to the audio renderers, unlike ExoPlayer, which
     * sets it on them.
     */
    public void setVolume(float volume) {
        this.volume = volume;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Override
    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void prepare(MediaSource mediaSource) {
        synchronized (this) {
            durationMs = C.TIME_UNSET;
        }
        resetPosition(0);
        setPlaybackState(STATE_BUFFERING);
        try {
            // Blocks the calling thread while the media source reads its formats; ExoPlayer loads
            // on its own playback thread and returns from prepare at once.
            List<MediaFormat> mediaFormats = mediaSource.getTrackFormats(context);
            long durationUs = C.TIME_UNSET;
            Format video = null;
            Format audio = null;
            for (MediaFormat mediaFormat : mediaFormats) {
                if (mediaFormat.containsKey(MediaFormat.KEY_DURATION)) {
                    durationUs = Math.max(durationUs, mediaFormat.getLong(MediaFormat.KEY_DURATION));
                }
                Format format = toFormat(mediaFormat);
                String mime = format.sampleMimeType != null ? format.sampleMimeType : "";
                if (video == null && mime.startsWith("video/")) {
                    video = format;
                } else if (audio == null && mime.startsWith("audio/")) {
                    audio = format;
                }
            }
            synchronized (this) {
                durationMs = durationUs == C.TIME_UNSET ? C.TIME_UNSET : durationUs / 1000;
            }
            if (video != null) {
                reportVideo(video);
            }
            if (audio != null) {
                for (Renderer renderer : renderers) {
                    if (renderer instanceof MediaCodecAudioRenderer) {
                        ((MediaCodecAudioRenderer) renderer).setInputFormat(audio);
                    }
                }
            }
        } catch (IOException e) {
            fail(new ExoPlaybackException(e));
            return;
        } catch (ExoPlaybackException e) {
            fail(e);
            return;
        }
        setPlaybackState(STATE_READY);
    }

    @Override
    public synchronized int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        synchronized (this) {
            if (this.playWhenReady == playWhenReady) {
                return;
            }
            takePosition();
            this.playWhenReady = playWhenReady;
        }
        notifyStateChanged();
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void seekTo(long positionMs) {
        int state = getPlaybackState();
        resetPosition(Math.max(0, positionMs));
        if (state != STATE_IDLE) {
            // Nothing to buffer: straight back to where the player was.
            setPlaybackState(STATE_BUFFERING);
            setPlaybackState(state);
        }
    }

    private void resetPosition(long positionMs) {
        synchronized (this) {
            this.positionMs = positionMs;
            positionTakenAtMs = SystemClock.elapsedRealtime();
        }
        for (Renderer renderer : renderers) {
            renderer.resetPosition(positionMs * 1000);
        }
    }

    @Override
    public synchronized long getDuration() {
        return durationMs;
    }

    @Override
    public long getCurrentPosition() {
        // With the default buildAudioRenderers, the audio renderer always offers its clock, which
        // stays at the last reset position, so the position does not advance during playback as it
        // would in ExoPlayer.
        for (Renderer renderer : renderers) {
            MediaClock clock = renderer.getMediaClock();
            if (clock != null) {
                return clock.getPositionUs() / 1000;
            }
        }
        return ownPosition();
    }

    @Override
    public void stop() {
        setPlaybackState(STATE_IDLE);
    }

    @Override
    public void release() {
        // Only the state is set to IDLE; no renderer or thread is freed, unlike ExoPlayer's
        // release.
        setPlaybackState(STATE_IDLE);
    }

    /** The position by the player's own clock, which runs only while playing and ready. */
    private synchronized long ownPosition() {
        long position = positionMs;
        if (playWhenReady && playbackState == STATE_READY) {
            position += SystemClock.elapsedRealtime() - positionTakenAtMs;
        }
        return durationMs == C.TIME_UNSET ? position : Math.min(position, durationMs);
    }

    /** Stores the current position, so the own clock goes on from here after a change of state. */
    private synchronized void takePosition() {
        positionMs = ownPosition();
        positionTakenAtMs = SystemClock.elapsedRealtime();
    }

    private void setPlaybackState(int state) {
        synchronized (this) {
            if (playbackState == state) {
                return;
            }
            takePosition();
            playbackState = state;
        }
        notifyStateChanged();
    }

    private void post(Runnable event) {
        Looper looper = Looper.myLooper();
        Handler handler = looper == null || looper == eventHandler.getLooper() ? eventHandler : new Handler(looper);
        handler.post(event);
    }

    private void notifyStateChanged() {
        final boolean playWhenReady;
        final int state;
        synchronized (this) {
            playWhenReady = this.playWhenReady;
            state = playbackState;
        }
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(playWhenReady, state);
                }
            }
        });
    }

    private void fail(final ExoPlaybackException error) {
        setPlaybackState(STATE_IDLE);
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerError(error);
                }
            }
        });
    }

    private void reportVideo(final Format video) {
        post(new Runnable() {
            @Override
            public void run() {
                tellVideo(video);
            }
        });
    }

    private void tellVideo(Format video) {
        VideoRendererEventListener debug = videoDebugListener;
        if (debug != null) {
            debug.onVideoInputFormatChanged(video);
        }
        if (video.width != Format.NO_VALUE && video.height != Format.NO_VALUE) {
            VideoListener listener = videoListener;
            if (listener != null) {
                // Rotation is always 0 and the pixel ratio always 1 here, where ExoPlayer passes
                // the values from the video format.
                listener.onVideoSizeChanged(video.width, video.height, 0, 1f);
            }
            if (debug != null) {
                debug.onVideoSizeChanged(video.width, video.height, 0, 1f);
            }
        }
    }

    private static Format toFormat(MediaFormat mediaFormat) {
        return new Format(mediaFormat.containsKey(MediaFormat.KEY_MIME) ? mediaFormat.getString(MediaFormat.KEY_MIME) : null,
                intOf(mediaFormat, MediaFormat.KEY_WIDTH), intOf(mediaFormat, MediaFormat.KEY_HEIGHT),
                intOf(mediaFormat, MediaFormat.KEY_SAMPLE_RATE), intOf(mediaFormat, MediaFormat.KEY_CHANNEL_COUNT));
    }

    private static int intOf(MediaFormat mediaFormat, String key) {
        return mediaFormat.containsKey(key) ? mediaFormat.getInteger(key) : Format.NO_VALUE;
    }
}
