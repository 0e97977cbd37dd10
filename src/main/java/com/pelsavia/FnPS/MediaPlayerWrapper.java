/*
 * Plays a content URI with Android's MediaPlayer onto a Surface built from an attached
 * SurfaceTexture, and forwards state changes, video size and frame positions to the PlayerWrapper
 * base. Callers set the URI with setContentUri and the texture with attachToSurface before
 * initialize, which creates the player, chooses a data source, registers listeners and calls
 * prepare. A local file is probed with SplittenFileInputStream: plain files use the URI, version 1
 * files use an offset range of the file, and the rest go through SplittenDataSource or a loopback
 * streaming server. initialized becomes true in onPrepared or on the first frame, and release
 * tears everything down while deinitializing makes late callbacks return early.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Surface;

import com.pelsavia.FnPS.mediaplayer.LocalFileStreamingServer;
import com.pelsavia.FnPS.mediaplayer.SplittenDataSource;
import com.pelsavia.FnPS.mediaplayer.SplittenFileInputStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class MediaPlayerWrapper extends PlayerWrapper implements
        MediaPlayer.OnVideoSizeChangedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener,
        SurfaceTexture.OnFrameAvailableListener {

    public static final String TAG = "MPlr";
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    /**
     * Set by release and cleared by initialize; the player callbacks return early while it is
     * true.
     */
    private boolean deinitializing = false;
    /**
     * The caller's wish to play, kept even before initialization and acted on by onPrepared and
     * the first frame.
     */
    private boolean playWhenReady;
    /**
     * Set only by onPrepared (when not auto-playing) or by the first frame; gates seeking,
     * position queries and play/pause.
     */
    private boolean initialized;
    /**
     * True from the start of initialize, even when it fails, until release has finished.
     */
    private boolean releasable;
    /**
     * Position in ms of the last frame reported, or of the last seek target.
     */
    private int lastVideoFramePosition = 0;
    private Uri contentUri;
    /**
     * Only created on the pre-API 24 path for split files; stopped in release.
     */
    private LocalFileStreamingServer server = null;

    public MediaPlayerWrapper(long nativePtr, Context context, Handler handler) {
        super(nativePtr);
        this.context = context;

        initialized = false;
        playWhenReady = false;
        releasable = false;
    }

    public static boolean needsMovie() {
        return true;
    }

    /**
     * initialize passes mediaPlayer and the stored contentUri, so mp and mediaPlayer, and the
     * parameter and field URIs, are the same objects there.
     */
    protected void setDataSource(MediaPlayer mp, Uri contentUri) throws Exception {
        String scheme = contentUri.getScheme();
        // A URI without a scheme, such as a bare absolute path, is treated as a local file.
        if (scheme == null) {
            scheme = "";
        }

        if (scheme.equals("http") || scheme.equals("https")) {
            FnPLog.d("Mediaplayer", "Net resource");
            mediaPlayer.setDataSource(context, this.contentUri);
        } else if (scheme.equals("file") || scheme.equals("")) {
            boolean go_standard = true;
            String path = contentUri.getPath();
            File file = new File(path);
            // A missing file or a directory skips the probe and goes straight to the standard data
            // source, which then reports the failure.
            if (file.exists() && !file.isDirectory()) {
                go_standard = this.setDataSourceFromSplittedFile(mp, path);
            }

            if (go_standard) {
                getMediaInformation(TAG, contentUri);

                FnPLog.d("Mediaplayer", "Standard file");
                mediaPlayer.setDataSource(context, this.contentUri);
            }
        } else {
            mediaPlayer.setDataSource(context, this.contentUri);
        }
    }

    /**
     * The stream is not closed, so the returned descriptor stays open for the player.
     */
    private FileDescriptor openFile(String path) throws FileNotFoundException, IOException {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);

        return fis.getFD();
    }

    private long getSize(FileDescriptor fileDescriptor) throws IOException {
        // Left open: closing this stream would close the shared descriptor as well.
        return new FileInputStream(fileDescriptor).getChannel().size();
    }

    // Returns true when the file is a plain media file that still needs a standard data source
    protected boolean setDataSourceFromSplittedFile(MediaPlayer mp, String path) throws Exception {
        boolean is_normal_file = false;
        SplittenFileInputStream theSplittenFile = new SplittenFileInputStream(path, true);

        // Plain files are closed here and opened again by the standard path.
        if (theSplittenFile.isNormalFile()) {
            // Is a normal file
            theSplittenFile.close();
            is_normal_file = true;
        } else if (theSplittenFile.scrambledVersion() == 1) {
            // Open / map the file with the correct file length
            FileDescriptor fd = this.openFile(path);

            long length = this.getSize(fd);
            FnPLog.d("Mediaplayer", "Metainfo: " + Long.toString(theSplittenFile.metaInfo()));
            FnPLog.d("Mediaplayer", "Length: " + Long.toString(length));

            // The media begins after metaInfo bytes of header; with metaInfo 512 and length 10000
            // the player reads bytes 512 to 9999, 9488 in all.
            mediaPlayer.setDataSource(fd, theSplittenFile.metaInfo(), length - theSplittenFile.metaInfo());
            theSplittenFile.close();
        } else {
            FnPLog.d("Mediaplayer", "Splitten file");

            if ((android.os.Build.VERSION.SDK_INT >= 24)) {
                // API 24+ -> use a media data source for everything
                mediaPlayer.setDataSource(new SplittenDataSource(theSplittenFile));
            } else {
                // Older devices: serve the file through a local streaming server
                server = new LocalFileStreamingServer(path, path);
                WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                Formatter.formatIpAddress(wm.getConnectionInfo().getIpAddress());
                // The server listens on the loopback address, so only this device can reach it.
                server.init("127.0.0.1");

                // start() is skipped when init already left the server running.
                if (!server.isRunning()) {
                    server.start();
                }
                // The probe stream is closed; the server reads the file from its path.
                theSplittenFile.close();
                Uri contentUri = Uri.parse(server.getFileUrl());
                try {
                    mediaPlayer.setDataSource(context, contentUri);
                } catch (Exception e) {
                    e.fillInStackTrace();
                    StackTraceElement[] els = e.getStackTrace();

                    FnPLog.v(TAG, "setDataSourceFromSplittedFile() " + e.toString());
                    for (int i = 0; i < els.length; i++) {
                        FnPLog.v(TAG, "setDataSourceFromSplittedFile() " + els[i].toString());
                    }
                    // Rethrown so initialize moves the wrapper to the error state.
                    throw e;
                }
            }
        }

        // False for every non-plain branch, since the data source is already set there and must
        // not be set again.
        return is_normal_file;
    }

    /**
     * Precondition: setContentUri and attachToSurface have been called; any exception, including a
     * missing texture or a bad source, ends in PLAYER_STATE_ERROR instead of propagating.
     */
    @Override
    public synchronized void initialize() {
        if (initialized)
            throw new IllegalStateException("Already initialized");

        try {
            FnPLog.v(TAG, "initialize() in " + this);
            deinitializing = false;
            // Set before anything can fail, so a failed initialize can still be released.
            releasable = true;
            lastVideoFramePosition = 0;
            mediaPlayer = new MediaPlayer();
            surface = new Surface(surfaceTexture);
            // Each decoded frame then arrives in onFrameAvailable(SurfaceTexture).
            surfaceTexture.setOnFrameAvailableListener(this);
            mediaPlayer.setSurface(surface);
            setDataSource(mediaPlayer, contentUri);
            // Listeners are registered after the data source and before prepare, so preparation
            // callbacks reach this object.
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setLooping(false);
            // prepare blocks until the source is ready or throws, which leads to the catch below.
            mediaPlayer.prepare();
            FnPLog.v(TAG, "initialize() out " + this);
        } catch (Exception e) {
            e.fillInStackTrace();
            StackTraceElement[] els = e.getStackTrace();

            FnPLog.v(TAG, "initialize() " + e.toString());
            for (int i = 0; i < els.length; i++) {
                FnPLog.v(TAG, "initialize() " + els[i].toString());
            }

            super.onPlayerStateChanged(PLAYER_STATE_ERROR);
        }
    }

    @Override
    public synchronized void release() {
        // Wakes any thread waiting on the player before teardown begins.
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }

        FnPLog.v(TAG, "release() in " + this);
        // Set before the listeners are removed so callbacks already queued return without changing
        // state.
        deinitializing = true;
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);
        initialized = false;

        if (mediaPlayer != null) {
            mediaPlayer.setOnPreparedListener(null);
            mediaPlayer.setOnInfoListener(null);
            mediaPlayer.setOnErrorListener(null);
            mediaPlayer.setOnCompletionListener(null);
            mediaPlayer.setOnVideoSizeChangedListener(null);
            // reset then release frees the player; the surface is unset in between so it no longer
            // targets the Surface released below.
            mediaPlayer.reset();
            mediaPlayer.setSurface(null);
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }

        if (server != null) {
            server.stop();
            server = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            // The texture belongs to whoever attached it: only the listener and the reference are
            // dropped, it is not released here.
            surfaceTexture = null;
        }

        releasable = false;
        FnPLog.v(TAG, "release() out " + this);
    }

    @Override
    public synchronized boolean initialized() {
        return initialized;
    }

    @Override
    public synchronized boolean releasable() {
        return releasable;
    }

    @Override
    public synchronized void attachToSurface(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
    }

    /**
     * Drops the texture and the player's output surface; a later initialize needs a new
     * attachToSurface.
     */
    @Override
    public synchronized void detachFromSurface() {
        this.surfaceTexture = null;
        mediaPlayer.setSurface(null);
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Only transitions act: playing with false pauses and reports READY, stopped with true starts
     * and reports PLAYING, anything else just stores the flag.
     */
    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        FnPLog.v(TAG, "setPlayWhenReady " + playWhenReady + (initialized() ? " (initialized)" : ""));

        if (!initialized()) {
            return;
        }

        if (isPlaying()) {
            if (playWhenReady == false) {
                mediaPlayer.pause();
                super.onPlayerStateChanged(PLAYER_STATE_READY);
            }
        } else {
            if (playWhenReady == true) {
                mediaPlayer.start();
                super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
            }
        }
    }

    @Override
    public synchronized void setContentUri(Uri contentUri) {
        // The URI is fixed once the player is initialized, since the data source is only set
        // during initialize.
        if (initialized())
            throw new IllegalStateException("Can't set URI on already initialized player");
        FnPLog.v(TAG, "setContentUri " + contentUri.toString());
        this.contentUri = contentUri;
    }

    /**
     * Without auto-play this marks the player initialized and READY; with auto-play it only starts
     * playback, and initialized is then set by the first frame in onFrameAvailable.
     */
    @Override
    public synchronized void onPrepared(MediaPlayer player) {
        if (deinitializing)
            return;

        FnPLog.v(TAG, "initialize() onPrepared " + this);
        if (playWhenReady == false) {
            FnPLog.v(TAG, "Initializing / onPrepared");
            initialized = true;
            synchronized (mediaPlayer) {
                mediaPlayer.notifyAll();
            }
            super.onPlayerStateChanged(PLAYER_STATE_READY);
        } else {
            mediaPlayer.start();
        }
    }

    /**
     * Returning false tells MediaPlayer the error was not handled, so it then calls onCompletion,
     * which reports COMPLETED after ERROR; while deinitializing, returning true swallows the
     * error.
     */
    @Override
    public synchronized boolean onError(MediaPlayer player, int what, int extra) {
        if (deinitializing)
            return true;

        FnPLog.v(TAG, "initialize() onError " + this);
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }
        super.onPlayerStateChanged(PLAYER_STATE_ERROR);
        return false;
    }

    @Override
    public synchronized boolean onInfo(MediaPlayer mp, int what, int extra) {
        FnPLog.v(TAG, "onInfo: " + what + " extra:" + extra);
        // True marks every info event as handled; they are only logged.
        return true;
    }

    @Override
    public synchronized void onCompletion(MediaPlayer player) {
        if (deinitializing)
            return;

        FnPLog.v(TAG, "onCompletion: " + mediaPlayer.getCurrentPosition() + " ms");
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }
        super.onPlayerStateChanged(PLAYER_STATE_COMPLETED);
    }

    @Override
    public synchronized void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        // Logged before the deinitializing check, so it runs even during teardown.
        FnPLog.v(TAG, "onVideoSizeChanged: " + mediaPlayer.getCurrentPosition() + " ms");

        if (deinitializing)
            return;
        super.onVideoSizeChanged(width, height);
    }

    /**
     * The short-circuit keeps mediaPlayer from being queried while it is torn down or before
     * initialization.
     */
    @Override
    public synchronized boolean isPlaying() {
        return !deinitializing &&
                initialized &&
                mediaPlayer.isPlaying();
    }

    @Override
    public int update() {
        // updateTexImage latches the newest frame into the texture and must run on the thread
        // owning the texture's GL context.
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }

    @Override
    public synchronized void seekTo(int timeInMSecs) {
        if (!initialized())
            return;

        FnPLog.v(TAG, "seek to " + timeInMSecs + " ms");
        // The target is reported at once as the current frame position, before the player has
        // actually sought.
        lastVideoFramePosition = timeInMSecs;
        mediaPlayer.seekTo(timeInMSecs);
        super.onWrapperFrameAvailable(surfaceTexture, timeInMSecs);

        // Only a playing player reports BUFFERING; a paused one keeps its state.
        if (isPlaying()) {
            super.onPlayerStateChanged(PLAYER_STATE_BUFFERING);
        }
    }

    @Override
    public synchronized int getCurrentPosition() {
        return !initialized() ? 0 : mediaPlayer.getCurrentPosition();
    }

    @Override
    public int getLastPosition() {
        return !initialized() ? 0 : lastVideoFramePosition;
    }

    @Override
    public synchronized void startMovie() {
        setPlayWhenReady(true);
    }

    @Override
    public boolean isAudioInternal() {
        return false;
    }

    @Override
    public void onFrameAvailable() {
        onFrameAvailable(surfaceTexture);
    }

    /**
     * Only logs; seek state is reported by seekTo itself.
     */
    @Override
    public synchronized void onSeekComplete(MediaPlayer mp) {
        FnPLog.v(TAG, "onSeekComplete");
        FnPLog.v(TAG, "onSeekComplete - " + mp.toString());
        FnPLog.v(TAG, "onSeekComplete - position: " + Integer.toString(mp.getCurrentPosition()));
    }

    /**
     * The first frame after initialize marks the player initialized and READY, then forces a play
     * request; for example, after onPrepared has started playback, setPlayWhenReady(true) finds it
     * playing and does nothing, and the check below reports PLAYING.
     */
    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        FnPLog.v(TAG, "onFrameAvailable - " + Long.toString(surfaceTexture.getTimestamp()));
        lastVideoFramePosition = getCurrentPosition();

        if (!initialized()) {
            FnPLog.v(TAG, "initializing / onFrameAvailable");
            initialized = true;
            super.onPlayerStateChanged(PLAYER_STATE_READY);
            this.playWhenReady = false;
            this.setPlayWhenReady(true);
        }

        if (isPlaying())
            super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
        // Every frame is forwarded with its position, including those seen during startup.
        super.onWrapperFrameAvailable(surfaceTexture, lastVideoFramePosition);
    }
}
