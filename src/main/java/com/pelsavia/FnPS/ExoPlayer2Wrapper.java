/*
 * Wraps an ExoPlayer 2 SimpleExoPlayer behind the PlayerWrapper interface: video is decoded into a
 * SurfaceTexture, and state changes, frames and video sizes are reported to the base class.
 * Callers set the content Uri and the texture, then call initialize, which posts player creation
 * to the handler. ExoPlayer's video size callback then starts completeInitialization, a handler
 * poll that waits for STATE_READY before it sets the ready flag. Until ready is set, setState
 * folds ready, playing and buffering into PRE_INIT, positions read as zero and play requests are
 * only cached in playingWhenReady. Both posted runnables and most public methods lock the wrapper,
 * so handler work and caller calls run one at a time; release clears the Uri, so each new cycle
 * starts again at setContentUri.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer2.EventLogger;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2AudioProcessor;
import com.pelsavia.FnPS.exoplayer2.UnsynchronizedMediaCodecAudioRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.DefaultSsChunkSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.util.ArrayList;

public class ExoPlayer2Wrapper extends PlayerWrapper implements VideoRendererEventListener,  ExoPlayer.EventListener, SimpleExoPlayer.VideoListener {

    public static final String TAG              = "EPlr2";
    /**
     * Shared by every instance, and passed both to the adaptive track selection and to the data
     * source factories, so bandwidth measured while loading feeds the choice of track.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER  = new DefaultBandwidthMeter();

    private Uri                                   uri                                       = null;
    private SimpleExoPlayer player                                    = null;
    private SurfaceTexture            surfaceTexture                            = null;
    private Surface                   surface                                   = null;
    /**
     * The play state the caller asked for; the player only receives it on creation, when the
     * completion poll ends, or in setPlayWhenReady once ready is true.
     */
    private boolean                   playingWhenReady                          = false;
    /**
     * True from initialize until release; it is not tied to whether the player was actually built.
     */
    private boolean                   releasable                                = false;
    /**
     * Set only at the end of a completion poll and cleared by release; it gates state reports,
     * position reads and frame forwarding.
     */
    private boolean                   ready                                     = false;
    private Handler                   handler;
    private DataSource.Factory mediaDataSourceFactory;
    private EventLogger eventLogger;
    /**
     * The last state passed to the base class; setState compares against it to drop repeated
     * reports.
     */
    private int previousPlaybackState;
    /**
     * The position of the last forwarded frame or seek target; it is what positions read while
     * ExoPlayer buffers.
     */
    private int lastVideoFramePosition           = 0;
    // The completeInitialization poll allowed to run; release() or a newer poll replaces it.
    private Runnable completion = null;


    /**
     * Builds the bandwidth-metered data source factory up front; buildMediaSource uses it for
     * chunk and media data.
     */
    public ExoPlayer2Wrapper(final long native_ptr, final Context context, Handler handler) {
        super(native_ptr);
        this.context = context;
        this.handler = handler;
        mediaDataSourceFactory = buildDataSourceFactory(true);
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    public static boolean needsMovie() {
        return true;
    }

    //////////////////////////////////////////////////////////////////////////////////
    // implementation of PlayerWrapperInterface

    @Override
    public synchronized void setContentUri(Uri uri) {
        // Only allowed while the player is absent or idle, since the Uri is read once, by the
        // runnable that initialize posts.
        if(initialized()) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v(TAG, "setContentUri " + uri.toString());
        this.uri = uri;
    }

    /**
     * True once prepare has moved the player out of STATE_IDLE; a player that was never built, or
     * one that is idle, counts as uninitialized.
     */
    @Override
    public boolean initialized() {
        return (player != null)
                && (player.getPlaybackState() != ExoPlayer.STATE_IDLE);
    }

    @Override
    public synchronized boolean releasable() {
        return this.releasable;
    }

    /**
     * Requires a Uri and no existing player, so a second call needs release first. Player building
     * is posted to the handler, so this returns before the player exists; the texture must be
     * attached before that runnable runs, because the output Surface is built from it there.
     */
    @Override
    public synchronized void initialize() {
        if(player != null) {
            throw new IllegalStateException("Player object already initialized");
        }

        if(uri == null) {
            throw new IllegalStateException("Content uri must be set before player initialisation");
        }

        this.releasable            = true;
        this.ready                 = false;
        this.lastVideoFramePosition = 0;

        final ExoPlayer2Wrapper wrapper = this;

        // Locks the wrapper so that caller methods can't see a half-built player.
        Runnable playerRunnable = new Runnable() {
            @Override
            public void run() {
                synchronized(wrapper) {
                    FnPLog.v(TAG, "Initialization is ongoing");

                    // Get media information
                    final MediaInfo mediaInfo = getMediaInformation(TAG, uri);

                    // With no media information the player is never created, so initialized()
                    // stays false; ERROR isn't one of the states setState folds into PRE_INIT, so
                    // it is reported even though ready is false.
                    if(mediaInfo == null) {
                        setState(PLAYER_STATE_ERROR);
                        return;
                    }

                    // Create player and load media
                    TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
                    final DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
                    // The audio processor receives the wrapper and the track IDs from the media
                    // information, so decoded audio goes through it before output.
                    player                           = new SimpleExoPlayer(context, trackSelector, new DefaultLoadControl(), null, 1, 0) {
                        @Override
                        public AudioProcessor[] buildAudioProcessors() {
                            return new AudioProcessor[]{new ExoPlayer2AudioProcessor(wrapper, mediaInfo.trackIDs)};
                        }

                        @Override
                        public void buildAudioRenderers(Context context, Handler mainHandler, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, @ExtensionRendererMode int extensionRendererMode, AudioRendererEventListener eventListener, AudioProcessor[] audioProcessors, ArrayList<Renderer> out) {
                            // The list size before the base class adds audio renderers marks where
                            // they start. Example: with one renderer already in the list, the
                            // first audio renderer lands at index 1 and that slot is replaced by
                            // UnsynchronizedMediaCodecAudioRenderer with the same processors;
                            // other added renderers are kept, and nothing is replaced when none
                            // were added.
                            int sentinelIndex = out.size();
                            super.buildAudioRenderers(context, mainHandler, drmSessionManager, extensionRendererMode, eventListener, audioProcessors, out);
                            if (out.size() > sentinelIndex) {
                                out.set(sentinelIndex, new UnsynchronizedMediaCodecAudioRenderer(MediaCodecSelector.DEFAULT, drmSessionManager, true, mainHandler, eventListener, AudioCapabilities.getCapabilities(context), audioProcessors));
                            }
                        }
                    };
                    // Hands a play wish stored before this ran to the new player, so the cached
                    // flag and the player agree.
                    player.setPlayWhenReady(playingWhenReady);
                    // Registering the wrapper routes ExoPlayer state changes to the listener
                    // onPlayerStateChanged and size changes to onVideoSizeChanged, which starts
                    // completion.
                    player.addListener(wrapper);
                    player.setVideoListener(wrapper);

                    // Event logger to have ExoPlayer status logged
                    eventLogger = new EventLogger(trackSelector);
                    player.addListener(eventLogger);
                    player.setAudioDebugListener(eventLogger);
                    player.setVideoDebugListener(eventLogger);
                    player.setMetadataOutput(eventLogger);

                    // Create adapted media source for the provide uri
                    MediaSource mediaSource = buildMediaSource(uri, "");
                    // buildMediaSource passes eventLogger to every media source, so the logger has
                    // to be created before it. prepare moves the player to buffering, which makes
                    // initialized() true.
                    player.prepare(mediaSource);

                    // Mute player initially
                    player.setVolume(0);

                    // Attach the video output to the surface texture
                    surface = new Surface(surfaceTexture);
                    // Decoded frames go to this Surface and so into the texture that update()
                    // latches.
                    player.setVideoSurface(surface);

                    FnPLog.v(TAG, "Initialization is over");
                }
            }
        };
        // A zero delay still defers the work to the handler's queue instead of running it inline.
        handler.postDelayed(playerRunnable, 0);
    }

    /**
     * Resets the cached play flag, ready flag and previous state, so the next initialize starts
     * the ready handshake from scratch. The texture itself is kept, but its Surface is released.
     */
    @Override
    public synchronized void release() {
        this.releasable = false;
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);
        if(player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        player.stop();
        ready = false;
        playingWhenReady = false;
        completion = null;
        player.release();
        ExoPlayer tmp = player;
        player.setVideoSurface(null);
        player = null;
        if(surface != null) {
            surface.release();
            surface = null;
        }
        tmp.removeListener(this);
        // Clearing the Uri means setContentUri must be called again before the next initialize,
        // which otherwise throws.
        this.uri = null;
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    /**
     * Only stores the texture; the player's Surface is built from it inside the initialize
     * runnable.
     */
    @Override
    public synchronized void attachToSurface(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    /**
     * Drops the player's output and releases the Surface only when a texture is attached; with no
     * texture this does nothing beyond the player check.
     */
    @Override
    public synchronized void detachFromSurface() {
        if(player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        if(surfaceTexture != null) {
            player.setVideoSurface(null);
            surfaceTexture = null;
            if(surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    /**
     * Reads the player's own flag, not the cached playingWhenReady, so during a completion poll's
     * toggling the two can differ.
     */
    @Override
    public synchronized boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * Acts only on a change of the cached flag. Before ready it just stores the wish for the
     * completion poll to apply. Once ready it moves the reported state from READY to PLAYING or
     * back, but only if the previous report was the matching one.
     */
    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if(playWhenReady != playingWhenReady) {
            playingWhenReady = playWhenReady;
            if (ready) {
                player.setPlayWhenReady(playWhenReady);
                if (playWhenReady) {
                    if (previousPlaybackState == PLAYER_STATE_READY) {
                        setState(PLAYER_STATE_PLAYING);
                    }
                } else if (previousPlaybackState == PLAYER_STATE_PLAYING) {
                    setState(PLAYER_STATE_READY);
                }
            }
        }
    }

    /**
     * Polls on the handler until the player reports STATE_READY, then applies the cached play
     * flag, seeks to zero, sets ready and reports READY or PLAYING. Storing the runnable in
     * completion lets release() or a later call cancel it.
     */
    public synchronized void completeInitialization() {
        final long startTime = System.currentTimeMillis();
        final ExoPlayer2Wrapper wrapper = this;

        Runnable playerRunnable = new Runnable() {
            public int counter = 0;
            @Override
            public void run() {
                synchronized(wrapper) {
                    // A poll replaced by release() or by a newer poll stops here.
                    if(completion != this) {
                        return;
                    }
                    int elapsed = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    int min = elapsed / 60;
                    int sec = elapsed % 60;

                    FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));

                    // Sampled before the toggle below, so each run decides with the state seen
                    // when it started.
                    boolean playerReady = player.getPlaybackState() == ExoPlayer.STATE_READY;

                    // Toggle playback off and on
                    player.setPlayWhenReady(false);
                    player.setPlayWhenReady(true);

                    // The counter is incremented on each run, so the poll runs at most 10 times: a
                    // run that finds the player not ready reposts itself after 100 ms, and the
                    // tenth run takes the ready branch even if the player is still not ready.
                    if( ++counter < 10 && !playerReady ) {
                        FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                        // Initialization still not ready, try again later
                        handler.postDelayed(this, 100);
                    } else {
                        FnPLog.v(TAG, "Ready");
                        // Set playWhenReady property back to what we had set before
                        player.setPlayWhenReady(playingWhenReady);

                        // seekTo only moves the player and sends a frame if the position isn't
                        // already zero.
                        seekTo(0);

                        // ready is set before setState, so the state reported next is no longer
                        // folded into PRE_INIT.
                        wrapper.ready = true;
                        if (playingWhenReady) {
                            setState(PLAYER_STATE_PLAYING);
                        } else {
                            setState(PLAYER_STATE_READY);
                        }
                    }
                }
            }
        };
        completion = playerRunnable;
        handler.postDelayed(playerRunnable, 0);
    }

    /**
     * Maps every report through two rules. Before ready, READY, PLAYING and BUFFERING become
     * PRE_INIT, so a player still starting up reports only PRE_INIT or ERROR. A report equal to
     * previousPlaybackState is dropped. Example: with ready true, previous BUFFERING, and the
     * player set to play, READY is reported, then PLAYING, and PLAYING is stored as previous.
     */
    private void setState(int state) {

        FnPLog.v(TAG, "setState " + PlayerWrapperInterface.Helper.stateToString(state));

        if(!ready && (state == PLAYER_STATE_READY || state == PLAYER_STATE_PLAYING || state == PLAYER_STATE_BUFFERING)) {
            state = PLAYER_STATE_PRE_INIT;
        }

        if (state != previousPlaybackState) {

            super.onPlayerStateChanged(state);

            String logString = "setState ";
            if(player != null) {
                logString += "(" + exoStateToString(player.getPlaybackState()) + "," + (player.getPlayWhenReady() ? "Play" : "Stop") + " when ready) ";
            }
            logString += PlayerWrapperInterface.Helper.stateToString(state);

            // Ready plus the player's own play flag means playback is running, so a second report
            // follows at once and the stored state is PLAYING.
            if (player != null && state == PLAYER_STATE_READY && player.getPlayWhenReady()) {
                super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                logString += "->" + PlayerWrapperInterface.Helper.stateToString(PLAYER_STATE_PLAYING);
                state = PLAYER_STATE_PLAYING;
            }

            FnPLog.v(TAG, logString);

            previousPlaybackState = state;
        }
    }

    /**
     * Reports an unknown duration as 0 and otherwise casts the player's milliseconds to int.
     */
    public synchronized int getDuration() {
        return (player.getDuration() == C.TIME_UNSET) ? 0 : (int) player.getDuration();
    }

    /**
     * Not synchronized; it checks for a null player itself.
     */
    @Override
    public boolean isPlaying() {
        return (player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY);
    }

    /**
     * Latches the newest decoded frame into the texture, then returns the position from
     * getCurrentPosition.
     */
    @Override
    public int update() {
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }

    /**
     * Does nothing before initialization. The target is clamped to the duration, and any target
     * becomes 0 when the duration is unknown. Example: with a 5000 ms duration, -20 becomes 0 and
     * 7000 becomes 5000.
     */
    @Override
    public synchronized void seekTo(int position) {
        if(initialized()) {
            int pos = 0;

            if(player.getDuration() != C.TIME_UNSET) {
                pos = Math.min(Math.max(0, position), getDuration());
            }
            lastVideoFramePosition = pos;

            // Only notify video frame if the position changes.
            if(pos != player.getCurrentPosition()) {
                FnPLog.v(TAG, "Seeking to " + Integer.toString(pos));
                player.seekTo(pos);
                super.onWrapperFrameAvailable(surfaceTexture, pos);
                // The seek starts a reload, so a running player reports BUFFERING; this bypasses
                // setState and previousPlaybackState.
                if(isPlaying()) {
                    super.onPlayerStateChanged(PLAYER_STATE_BUFFERING);
                }
            }
        }
    }

    /**
     * Returns 0 unless the player is both initialized and ready, and also 0 when the duration is
     * unknown.
     */
    @Override
    public int getCurrentPosition() {
        int ret = 0;
        if(initialized() && ready) {
            // While ExoPlayer buffers, the last stored frame position is returned.
            if(ExoPlayer.STATE_BUFFERING == player.getPlaybackState()) {
                ret = lastVideoFramePosition;
            } else if(player.getDuration() != C.TIME_UNSET){
                ret = (int) player.getCurrentPosition();
            }
        }
        return ret;
    }

    /**
     * Returns 0 under the same conditions as getCurrentPosition, otherwise the stored frame
     * position without asking the player.
     */
    @Override
    public int getLastPosition() {
        return (initialized() && ready) ? lastVideoFramePosition : 0;
    }

    /**
     * Goes through setPlayWhenReady, so before ready it only caches the request.
     */
    @Override
    public synchronized void startMovie() {
        setPlayWhenReady(true);
    }

    @Override
    public void onFrameAvailable() {
        // Only forward SurfaceTexture events once the player is ready.
        if(ready) {
            onFrameAvailable(surfaceTexture);
        }
    }

    /**
     * Stores the current position as the last frame position, so buffering reads keep returning
     * it, and forwards the frame with that position.
     */
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        lastVideoFramePosition = getCurrentPosition();
        super.onWrapperFrameAvailable(surfaceTexture, getCurrentPosition());
    }

    /*
        PlayerWrapper implementation == end
    */

    /*
        implementation of ExoPlayer.EventListener
     */

    @Override
    public void onLoadingChanged(boolean isLoading) {
    }

    /**
     * ERROR passes setState whether or not ready is set, since only READY, PLAYING and BUFFERING
     * are folded.
     */
    @Override
    public void onPlayerError(ExoPlaybackException error) {
        setState(PLAYER_STATE_ERROR);
        FnPLog.v(TAG, "Decode exception " + error);
        FnPLog.v(TAG, "Decode exception cause " + ((error.getCause()!= null) ? error.getCause() : ""));
        if(error.getCause() != null) {
            error.getCause().printStackTrace();
        }
    }

    @Override
    public void onPositionDiscontinuity() {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
    }

    /**
     * The ExoPlayer listener; the int-only super.onPlayerStateChanged calls elsewhere reach the
     * base class, not this method. The playWhenReady argument is ignored, since setState asks the
     * player instead.
     */
    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // After release has nulled the player, late callbacks are dropped.
        if (player != null) {
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    setState(PLAYER_STATE_PRE_INIT);
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    setState(PLAYER_STATE_BUFFERING);
                    break;
                case ExoPlayer.STATE_READY:
                    setState(PLAYER_STATE_READY);
                    break;
                case ExoPlayer.STATE_ENDED:
                    setState(PLAYER_STATE_COMPLETED);
                    break;
                default:
                    break;
            }
        }
    }

    // End of implementation of ExoPlayer.EventListener
    //////////////////////////////////////////////////////////////////////////////////
    //////////////////////////////////////////////////////////////////////////////////
    // Local helpers

    private DataSource.Factory buildDataSourceFactory(boolean useBandwidthMeter) {
        // true selects the shared meter, false builds a factory that doesn't report bandwidth.
        return buildDataSourceFactory(useBandwidthMeter ? BANDWIDTH_METER : null);
    }

    /**
     * Local Uris are read by the default factory, and HTTP ones by the HTTP factory below, with
     * the same meter.
     */
    public DataSource.Factory buildDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultDataSourceFactory(context, bandwidthMeter,
                buildHttpDataSourceFactory(bandwidthMeter));
    }

    /**
     * The user agent combines the app's identity from the context with the given name.
     */
    public HttpDataSource.Factory buildHttpDataSourceFactory(DefaultBandwidthMeter bandwidthMeter) {
        return new DefaultHttpDataSourceFactory(Util.getUserAgent(context, "FnPS Player"), bandwidthMeter);
    }

    /**
     * An empty overrideExtension makes the type come from the Uri; otherwise it comes from the
     * extension alone, e.g. "m3u8" gives HLS.
     */
    private MediaSource buildMediaSource(Uri uri, String overrideExtension) {
        int type = TextUtils.isEmpty(overrideExtension)
                ? Util.inferContentType(uri)
                : Util.inferContentType("." + overrideExtension);
        MediaSource mediaSource;
        switch (type) {
            // Smooth Streaming and DASH read the manifest without the bandwidth meter and the
            // chunks through the metered factory.
            case C.TYPE_SS:
                mediaSource = new SsMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultSsChunkSource.Factory(mediaDataSourceFactory), handler, eventLogger);
                break;
            case C.TYPE_DASH:
                mediaSource = new DashMediaSource(uri, buildDataSourceFactory(false),
                        new DefaultDashChunkSource.Factory(mediaDataSourceFactory), handler, eventLogger);
                break;
            case C.TYPE_HLS:
                mediaSource = new HlsMediaSource(uri, mediaDataSourceFactory, handler, eventLogger);
                break;
            case C.TYPE_OTHER:
                mediaSource = new ExtractorMediaSource(uri, mediaDataSourceFactory, new DefaultExtractorsFactory(), handler, eventLogger);
                break;
            // Called from the initialize runnable, so this exception is thrown on the handler
            // thread.
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
        return mediaSource;
    }

    /**
     * The base class is told the new size on every call, whether or not a poll is started.
     */
    @Override
    public synchronized void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        FnPLog.v(TAG, "onVideoSizeChanged");
        // The first size change is what starts completeInitialization; a later change in size
        // while not yet ready starts another round of polling, which replaces the one before.
        if(!ready) {
            completeInitialization();
        }
        super.onVideoSizeChanged(width, height);
    }

    /**
     * Logs only; without a player it does nothing.
     */
    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        if(player != null) {
            FnPLog.v(TAG, "initialized " + exoStateToString(player.getPlaybackState()));
        }
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        FnPLog.v(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onRenderedFirstFrame() {
        FnPLog.v(TAG, "onRenderedFirstFrame");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        FnPLog.v(TAG, "onVideoInputFormatChanged");
    }

    @Override
    public synchronized void onDroppedFrames(int count, long elapsedMs) {
    }
    /*
      End of local helpers
     */

    public String exoStateToString(int state) {
        // Used only for log text; unknown codes give a fixed placeholder.
        String stateName;
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                stateName = "STATE_IDLE";
                break;
            case ExoPlayer.STATE_BUFFERING:
                stateName = "STATE_BUFFERING";
                break;
            case ExoPlayer.STATE_READY:
                stateName = "STATE_READY";
                break;
            case ExoPlayer.STATE_ENDED:
                stateName = "STATE_ENDED";
                break;
            default:
                stateName = "<unkown>";
                break;
        }
        return stateName;
    }

    /**
     * Answers true in every case, whatever content is loaded.
     */
    @Override
    public boolean isAudioInternal() {
        return true;
    }

}
