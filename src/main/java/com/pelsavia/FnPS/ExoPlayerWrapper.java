/*
 * Adapts an ExoPlayer to the PlayerWrapper base class by turning ExoPlayer states and renderer
 * events into the base class's player states and frame callbacks. setContentUri and
 * attachToSurface only store their inputs. initialize posts a task that builds the player, one
 * video renderer and one audio renderer per other track, prepares it and gives it a Surface made
 * from the stored SurfaceTexture. The first video size report starts completeInitialization, which
 * polls until ExoPlayer is ready or ten tries pass and then sets the ready flag; that flag gates
 * state reports, play requests and position reads. release takes all this down and returns to the
 * pre-init state, and most methods and both posted tasks lock on the wrapper.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Handler;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer.MediaCodecAudioNoTimeSrcTrackRenderer;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxyNoTimeSrcTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.SmoothFrameReleaseTimeHelper;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.Util;

/**
 * Initialize's task registers this object as the video renderer's event listener and as an
 * ExoPlayer listener, so the callbacks below take the same lock as calls from the caller.
 */
public class ExoPlayerWrapper extends PlayerWrapper implements MediaCodecVideoTrackRenderer.EventListener, ExoPlayer.Listener {
    public static final String TAG = "EPlr";
    private ExoPlayer player;
    private MediaCodecVideoTrackRenderer videoRenderer;

    // Audio renderers, one per non-video track
    private MediaCodecAudioTrackRenderer[] audioRenderers;

    private Uri uri;
    private SurfaceTexture surfaceTexture = null;
    private Surface surface = null;
    /**
     * The play request the caller made. It is stored even before the player exists, and
     * completeInitialization applies it once its poll ends.
     */
    private boolean playingWhenReady = false;
    /**
     * True from initialize until release, as reported by releasable().
     */
    private boolean releasable = false;
    /**
     * Set only where the completeInitialization poll ends. Until then setState reports READY and
     * PLAYING as PRE_INIT, and both position getters return 0.
     */
    private boolean ready = false;
    private Handler handler;
    /**
     * Position in milliseconds of the last frame passed to the base class or the last seek target,
     * returned by getLastPosition.
     */
    private int lastVideoFramePosition = 0;
    /**
     * Last state reported through setState. It lets setState drop repeats and lets
     * setPlayWhenReady decide whether to swap between READY and PLAYING.
     */
    private int previousPlaybackState;
    // The completeInitialization poll allowed to run; release() or a newer poll replaces it.
    private Runnable completion = null;

    /**
     * Starts as PRE_INIT, so setState drops a first PRE_INIT report and sends any other state.
     */
    public ExoPlayerWrapper(long native_ptr, Context context, Handler handler) {
        super(native_ptr);
        this.context = context;
        this.handler = handler;
        this.previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    public static boolean needsMovie() {
        return true;
    }

    @Override
    public synchronized void setContentUri(Uri uri) {
        // The URI can be replaced while player is null or ExoPlayer is still idle or preparing;
        // after that only release, which nulls player, allows a new one.
        if (initialized()) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v(TAG, "setContentUri " + uri.toString());
        this.uri = uri;
    }

    @Override
    public boolean initialized() {
        // Between initialize posting its task and ExoPlayer leaving the preparing state, this
        // reads false, so seekTo and the position getters do nothing or return 0 in that window.
        return player != null && player.getPlaybackState() != ExoPlayer.STATE_IDLE && player.getPlaybackState() != ExoPlayer.STATE_PREPARING;
    }

    @Override
    public synchronized boolean releasable() {
        return releasable;
    }

    @Override
    public synchronized void initialize() {
        // player is assigned only inside the posted task, so this check rejects a second call only
        // after that task has run.
        if (player != null) {
            throw new IllegalStateException("Player object already initialized");
        }
        if (uri == null) {
            throw new IllegalStateException("Content uri must be set before player initialisation");
        }
        // Resets per-session flags at once; the player itself is built later on the handler's
        // thread.
        releasable = true;
        ready = false;
        lastVideoFramePosition = 0;
        final ExoPlayerWrapper wrapper = this;

        // Everything below runs on the handler's thread. It is posted with no delay at the end of
        // this method, so the caller returns while player is still null.
        final Runnable playerRunnable = new Runnable() {
            @Override
            public void run() {
                // Holding the wrapper lock for the whole build keeps callers from seeing a player
                // whose renderers or surface are not yet set.
                synchronized(wrapper) {

                    FnPLog.v(TAG, "Initialization is ongoing");
                    MediaInfo mediainfo = getMediaInformation(TAG, uri);
                    // The media info supplies the track count, the video track index (negative
                    // when there is none) and the track IDs. A null result reports the error state
                    // and leaves player null, so later calls that need a player will throw.
                    if (mediainfo == null) {
                        setState(PLAYER_STATE_ERROR);
                        return;
                    }
                    // Create Exo player
                    player = ExoPlayer.Factory.newInstance(mediainfo.numTracks,
                            6000, /*minBufferMs*/
                            6000); /*minRebufferMs*/
                    // Hands a play wish stored before this ran to the new player.
                    player.setPlayWhenReady(playingWhenReady);
                    // From here on, ExoPlayer's state changes and errors arrive in
                    // onPlayerStateChanged and onPlayerError.
                    player.addListener(wrapper);

                    // sets track renderers
                    SampleSource source = new FrameworkSampleSource(context, uri, null, mediainfo.numTracks);

                    // When true, each audio renderer is a proxy whose audio source is handed to
                    // the base class through onNewAudioSource. The false branches build plain
                    // MediaCodec renderers and announce nothing.
                    boolean useAudioProxy = true;

                    int audioTrackCount = 0;
                    // One slot per non-video track. For example, 3 tracks with video at index 0
                    // give 2 audio slots, and 2 tracks with index -1 give 2.
                    audioRenderers = new MediaCodecAudioTrackRenderer[mediainfo.numTracks - (mediainfo.videoTrackIndex >= 0 ? 1 : 0)];
                    // Filled at each track's own index from the single FrameworkSampleSource built
                    // just above, which every renderer shares.
                    TrackRenderer[] allRenderers = new TrackRenderer[mediainfo.numTracks];
                    // One video renderer for the video track, an audio renderer for every other track
                    for (int i = 0; i < mediainfo.numTracks; ++i) {
                        // Both video branches pass no DRM session manager, allow clear samples,
                        // use a 5000 ms joining time, report events through the handler to this
                        // wrapper, and pass 500 as the dropped-frame report threshold.
                        if (i == mediainfo.videoTrackIndex) {
                            if (Util.SDK_INT < 21) {
                                // Pre Android L devices release frames at 30 fps
                                videoRenderer = new MediaCodecVideoTrackRenderer(
                                        source, null, true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                        new SmoothFrameReleaseTimeHelper(30F, true), handler, wrapper, 500);
                            } else {
                                // On Android L and later the frame release helper targets 60 fps;
                                // apart from that rate, both branches are the same.
                                videoRenderer = new MediaCodecVideoTrackRenderer(
                                        source, null, true, MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT, 5000,
                                        new SmoothFrameReleaseTimeHelper(60F, true), handler, wrapper, 500);
                            }
                            allRenderers[i] = videoRenderer;
                        } else {
                            // audioTrackCount is the audio slot index, not the track index i. The
                            // first non-video track gets MediaCodecAudioProxy, and each later one
                            // gets the NoTimeSrc variant.
                            if(audioTrackCount == 0) {
                                if(useAudioProxy) {
                                    MediaCodecAudioProxy proxy = new MediaCodecAudioProxy(source);
                                    // trackIDs is indexed by the audio slot (audioTrackCount), not
                                    // by the loop's track index i.
                                    wrapper.onNewAudioSource(mediainfo.trackIDs[audioTrackCount], proxy.getAudioTrackProxy().getAudioSource());
                                    audioRenderers[audioTrackCount] = proxy;
                                } else {
                                    audioRenderers[audioTrackCount] = new MediaCodecAudioTrackRenderer(source);
                                }
                            } else {
                                if(useAudioProxy) {
                                    MediaCodecAudioProxyNoTimeSrcTrackRenderer proxy = new MediaCodecAudioProxyNoTimeSrcTrackRenderer(source);
                                    wrapper.onNewAudioSource(mediainfo.trackIDs[audioTrackCount], proxy.getAudioTrackProxy().getAudioSource());
                                    audioRenderers[audioTrackCount] = proxy;
                                } else {
                                    audioRenderers[audioTrackCount] = new MediaCodecAudioNoTimeSrcTrackRenderer(source);
                                }
                            }
                            // Fills both arrays, so the same renderer object is reachable by track
                            // index and by audio slot.
                            allRenderers[i] = audioRenderers[audioTrackCount];
                            ++audioTrackCount;
                        }
                    }
                    // Runs after every onNewAudioSource call in the loop and before prepare starts
                    // the renderers.
                    onAllAudioSourcesCreated();

                    // Moves ExoPlayer out of idle. Once it also leaves preparing, initialized()
                    // turns true.
                    player.prepare(allRenderers);

                    // With proxies in use, each audio renderer gets volume 0 through a direct
                    // handleMessage call on this thread, not through player.sendMessage. A failure
                    // is logged and the loop moves to the next renderer.
                    for (int i = 0; i < audioTrackCount; ++i) {
                        if (useAudioProxy) {
                            try {
                                audioRenderers[i].handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.0f);
                            } catch (Exception ex) {
                                FnPLog.v(ExoPlayerWrapper.TAG, "Audio volume exception: " + ex);
                            }
                        }
                    }
                    // Wraps the SurfaceTexture stored by attachToSurface, which therefore has to
                    // be called before this task runs.
                    surface = new Surface(surfaceTexture);
                    // Media without a video track has no video renderer to take the surface.
                    if (videoRenderer != null) {
                        // sendMessage hands the surface to the playback thread without waiting for
                        // it to be applied.
                        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                    }

                    FnPLog.v(TAG, "Initialization is over");
                }
            }
        };
        // Kick off the Player
        handler.postDelayed(playerRunnable, 0);
    }

    @Override
    public synchronized void release() {
        // releasable is cleared and PRE_INIT is reported before the player check, so both happen
        // even when the check below throws.
        releasable = false;
        // Calls the base class directly, which skips setState's repeat check.
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);
        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        player.stop();
        ready = false;
        playingWhenReady = false;
        // Clearing completion makes any queued completeInitialization poll return before it
        // touches player.
        completion = null;
        player.release();
        // The local copy keeps the last calls below working after player is nulled. Listener
        // callbacks that run once release returns see player as null and report nothing.
        final ExoPlayer localPlayer = player;
        player = null;
        // Handled sent to Exoplayer thread
        if (videoRenderer != null) {
            // Blocks until the playback thread has taken the surface away from the renderer, and
            // only then is the Surface released below.
            localPlayer.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
        localPlayer.removeListener(this);
        // With uri cleared, setContentUri must be called again before the next initialize.
        uri = null;
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    @Override
    public synchronized void attachToSurface(SurfaceTexture surface) {
        // Only stores the texture. A Surface is built from it when initialize's task runs.
        surfaceTexture = surface;
    }

    @Override
    public synchronized void detachFromSurface() {
        // Needs the player that initialize's task builds; with no stored texture the call changes
        // nothing.
        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        if (surfaceTexture != null) {
            if (videoRenderer != null) {
                // Waits until the renderer no longer uses the surface before the Surface is
                // released below.
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
            }
            surfaceTexture = null;
            if (surface != null) {
                surface.release();
                surface = null;
            }
        }
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        // Reads the player's own flag, not playingWhenReady; during the completeInitialization
        // poll the two can differ.
        return player.getPlayWhenReady();
    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        // A call with the current value is ignored. Before ready the wish is only stored. After
        // ready, starting play turns a reported READY into PLAYING and stopping turns PLAYING into
        // READY; states such as BUFFERING are left for ExoPlayer callbacks to replace.
        if (playWhenReady != playingWhenReady) {
            playingWhenReady = playWhenReady;
            if (ready) {
                player.setPlayWhenReady(playWhenReady);
                if (playWhenReady) {
                    if (previousPlaybackState == PLAYER_STATE_READY) {
                        setState(PLAYER_STATE_PLAYING);
                    }
                } else {
                    if (previousPlaybackState == PLAYER_STATE_PLAYING) {
                        setState(PLAYER_STATE_READY);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        // Reports the error state first, then logs the exception, its cause and ExoPlayer's
        // diagnosticInfo.
        setState(PLAYER_STATE_ERROR);
        FnPLog.v(TAG, "Decode exception " + e);
        FnPLog.v(TAG, "Decode exception cause " + (e.getCause() != null ? e.getCause() : ""));
        if(e.getCause() != null) {
            e.getCause().printStackTrace();
        }
        FnPLog.v(TAG, "Decode exception info " + e.diagnosticInfo);
    }

    @Override
    public synchronized void onCryptoError(MediaCodec.CryptoException e) {
        FnPLog.v(TAG, "onCryptoError " + e);
        // The error state is reported only while a player exists, so a late error after release
        // changes nothing.
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    @Override
    public synchronized void onDroppedFrames(int count, long elapsed) {
    }

    // Called once the video size is known; polls until the player reaches the ready state
    public synchronized void completeInitialization() {
        final long startTime = System.currentTimeMillis();
        final ExoPlayerWrapper wrapper = this;
        final Runnable playerRunnable = new Runnable() {
            // Counts attempts for this one poll; each call to completeInitialization creates a new
            // runnable with its own counter.
            public int counter = 0;
            public void run() {
                synchronized(wrapper) {
                    // A poll replaced by release() or by a newer poll stops here.
                    if (completion != this) {
                        return;
                    }
                    int localTimer = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    int minutes = localTimer / 60;
                    int seconds = localTimer % 60;
                    FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                    // Readiness is read before the play flag is toggled below.
                    boolean playerReady = (player.getPlaybackState() == ExoPlayer.STATE_READY);
                    // Each attempt sets play-when-ready to false and then true. The caller's wish
                    // is restored where the poll ends.
                    player.setPlayWhenReady(false);
                    player.setPlayWhenReady(true);

                    // The counter is raised before the test, so the 10th attempt, about 900 ms
                    // after the first, ends the poll even if ExoPlayer is not ready. A ready
                    // result on any earlier attempt ends it at once.
                    if (++counter < 10 && !playerReady) {
                        FnPLog.v(TAG, "completeInitialization " + exoStateToString(player.getPlaybackState()));
                        handler.postDelayed(this, 100);
                    } else {
                        FnPLog.v(TAG, "Ready");
                        player.setPlayWhenReady(playingWhenReady);
                        // seekTo depends only on initialized(), not on ready, so it seeks to 0
                        // here unless the player is already at 0.
                        seekTo(0);
                        // ready must be true before setState, otherwise READY or PLAYING would be
                        // rewritten to PRE_INIT.
                        ready = true;
                        if (playingWhenReady) {
                            setState(PLAYER_STATE_PLAYING);
                        } else {
                            setState(PLAYER_STATE_READY);
                        }
                    }
                }
            }
        };

        // Kick off the Player
        completion = playerRunnable;
        // Putting this runnable in completion, just above, makes any earlier poll still queued
        // return on its next run. The first attempt runs with no delay.
        handler.postDelayed(playerRunnable, 0);
    }

    @Override
    public synchronized void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // Only a size that comes before ready starts the wait; a later one leaves playback as is.
        if (!ready) {
            completeInitialization();
        }
        // The size is passed to the base class on every change, whether or not ready is set.
        super.onVideoSizeChanged(width, height);

    }

    @Override
    public synchronized void onDrawnToSurface(Surface surface) {
    }

    /**
     * Before ready, READY and PLAYING become PRE_INIT, and a state equal to the last one reported
     * is dropped. For example, if ExoPlayer reaches STATE_READY during the poll, READY becomes
     * PRE_INIT and nothing is sent when PRE_INIT was already last.
     */
    private void setState(int state) {
        if(!ready && (state == PLAYER_STATE_READY || state == PLAYER_STATE_PLAYING)){
            state = PLAYER_STATE_PRE_INIT;
        }
        if (state != previousPlaybackState) {
            super.onPlayerStateChanged(state);
            String str = "setState ";
            if (player != null) {
                str += "(" + exoStateToString(player.getPlaybackState()) + "," + (player.getPlayWhenReady() ? "Play" : "Stop") + " when ready) ";
            }
            str += PlayerWrapperInterface.Helper.stateToString(state);
            // A READY report while the player's play flag is set is followed at once by PLAYING,
            // and PLAYING is stored as the last state.
            if (player != null && state == PLAYER_STATE_READY && player.getPlayWhenReady()) {
                super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                state = PLAYER_STATE_PLAYING;
                str += "->" + PlayerWrapperInterface.Helper.stateToString(state);
            }
            FnPLog.v(TAG, str);
            previousPlaybackState = state;
        }
    }

    @Override
    public synchronized void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // Idle and preparing both map to PRE_INIT and unknown values are ignored. Nothing is
        // reported once release has nulled player.
        if (player != null) {
            switch (playbackState) {
                case ExoPlayer.STATE_BUFFERING:
                    setState(PLAYER_STATE_BUFFERING);
                    break;
                case ExoPlayer.STATE_ENDED:
                    setState(PLAYER_STATE_COMPLETED);
                    break;
                case ExoPlayer.STATE_IDLE:
                     setState(PLAYER_STATE_PRE_INIT);
                    break;
                case ExoPlayer.STATE_PREPARING:
                    setState(PLAYER_STATE_PRE_INIT);
                    break;
                case ExoPlayer.STATE_READY:
                    setState(PLAYER_STATE_READY);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public synchronized void onPlayWhenReadyCommitted() {
    }

    @Override
    public synchronized void onPlayerError(ExoPlaybackException error) {
        FnPLog.v(TAG, "Exception " + error.toString());
        error.printStackTrace();
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    public synchronized int getDuration() {
        // UNKNOWN_TIME is reported as 0, and other durations are cast from long milliseconds to
        // int. This needs a player.
        return player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) player.getDuration();
    }

    @Override
    public boolean isPlaying() {
        // Counts as playing only when the play flag is set and ExoPlayer is in STATE_READY, so
        // buffering reads as not playing.
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    @Override
    public int update() {
        // Latches the newest decoded frame into the texture, which has to happen on the thread
        // that owns the texture's GL context, and returns the position at that moment.
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }

    @Override
    public synchronized void seekTo(int msec) {
        if (initialized()) {
            // Clamps to the range 0 to duration, and an unknown duration turns any request into 0.
            // With a duration of 120000, msec 150000 becomes 120000 and msec -5 becomes 0.
            int position = player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : Math.min(Math.max(0, msec), getDuration());
            lastVideoFramePosition = position;
            // A seek to the current position is skipped, and so is the frame callback.
            if (position != player.getCurrentPosition()) {
                player.seekTo(position);
                // The base class is told about a frame at the target position right after the seek
                // is issued. A playing player is then reported as BUFFERING directly, without
                // setState, so previousPlaybackState does not change.
                super.onWrapperFrameAvailable(surfaceTexture, position);
                if (this.isPlaying()) {
                    super.onPlayerStateChanged(PLAYER_STATE_BUFFERING);
                }
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // Returns 0 until ready, and also whenever the duration is unknown.
        return (initialized() && ready && player.getDuration() != ExoPlayer.UNKNOWN_TIME) ? (int) player.getCurrentPosition() : 0;
    }

    @Override
    public int getLastPosition() {
        // Returns 0 until the completeInitialization poll has finished.
        return (initialized() && ready) ? lastVideoFramePosition : 0;
    }

    @Override
    public synchronized void onDecoderInitialized(String decoderName, long elapsedtimeMs, long initializationDurationMs) {
        if (player != null) {
            FnPLog.v(TAG, "initialized " + exoStateToString(player.getPlaybackState()));
        }
    }

    @Override
    public synchronized void startMovie() {
        // Before ready this only records the wish; completeInitialization applies it.
        this.setPlayWhenReady(true);
    }

    @Override
    public void onFrameAvailable() {
        // Frames that arrive before ready are not passed on.
        if (ready) {
            onFrameAvailable(surfaceTexture);
        }
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // getCurrentPosition is read twice, so during playback the stored last position and the
        // reported one can differ slightly.
        lastVideoFramePosition = getCurrentPosition();
        super.onWrapperFrameAvailable(surfaceTexture, getCurrentPosition());
    }

    /**
     * Gives a label for log messages; values outside the five ExoPlayer states get the
     * placeholder.
     */
    public String exoStateToString(int state) {
        String ret = "<unkown>";
        switch (state) {
            case ExoPlayer.STATE_BUFFERING:
                ret = "STATE_BUFFERING";
                break;
            case ExoPlayer.STATE_ENDED:
                ret = "STATE_ENDED";
                break;
            case ExoPlayer.STATE_IDLE:
                ret = "STATE_IDLE";
                break;
            case ExoPlayer.STATE_PREPARING:
                ret = "STATE_PREPARING";
                break;
            case ExoPlayer.STATE_READY:
                ret = "STATE_READY";
                break;
            default:
                break;
        }
        return ret;
    }

    @Override
    public boolean isAudioInternal() {
        return true;
    }
}
