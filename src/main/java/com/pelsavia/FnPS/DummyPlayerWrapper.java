/*
 * Simulates video playback without decoding anything. A fixed-rate timer moves a millisecond
 * position counter forward and sends a frame callback on each tick, and play and pause changes are
 * reported through the base class state callbacks. Playing requires the initialized flag, and
 * playWhenReady may be set before initialize, which then honours it. release stops the timer and
 * returns the player to the pre-init state, so initialize may run again.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DummyPlayerWrapper extends PlayerWrapper {

    private Context context;
    private Handler handler;
    private boolean initialized;    
    private boolean playWhenReady;    
    private boolean isPlaying;

    private Uri contentUri;
    private ScheduledFuture timer = null;
    private ScheduledThreadPoolExecutor executor = null;
    private SurfaceTexture theSurfaceTexture = null;
    /**
     * The simulated position in milliseconds, read and written under this object's lock.
     * initialize resets it to 0, ticks advance it and seekTo replaces it.
     */
    private int thePosition = 0;

    public DummyPlayerWrapper(long nativePtr, Context context, Handler mainHandler) {
        super(nativePtr);
        this.context = context;
        this.handler = mainHandler;
        initialized = false;
        playWhenReady = false;
        isPlaying = false;
    }

    /**
     * Returns false: no movie content is needed for this player.
     */
    public static boolean needsMovie() {
        return false;
    }

    @Override
    public void initialize() {		
        // initialize may run only once between releases.
        if (initialized) throw new IllegalStateException("Already initialized");
        thePosition = 0;
        updateTimer(false);
        isPlaying = false;
        initialized = true;
        // READY is reported first. PLAYING follows only if playback was already requested, so a
        // startMovie made before initialize takes effect here.
        super.onPlayerStateChanged(PLAYER_STATE_READY);
        if (playWhenReady) {
        		isPlaying = true;
        		updateTimer(true);
        		super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
    }

    @Override
    public void release() {
        // The position is left as is; the next initialize resets it.
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);      
        updateTimer(false);
        isPlaying = false;
        initialized = false;
    }

    @Override
    public boolean initialized() {
        return initialized;
    }

    @Override
    public synchronized boolean releasable() {
        return initialized();
    }

    @Override
    public void attachToSurface(SurfaceTexture surfaceTexture) {
        theSurfaceTexture = surfaceTexture;
    }

    @Override
    public void detachFromSurface() {
        theSurfaceTexture = null;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;

        // Before initialize only the flag is stored. Afterwards the timer and state change only on
        // a real transition, so calling twice with the same value sends no duplicate state.
        if (initialized()) {
            if (isPlaying()) {
                    if (!playWhenReady) {
                        isPlaying = false;                        
                        updateTimer(false);
                        super.onPlayerStateChanged(PLAYER_STATE_READY);
                    }
            } else {
                    if (playWhenReady) {
                        isPlaying = true;                        
                        updateTimer(true);
                        super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                    }
            }
        }        
    }

    @Override
    public void setContentUri(Uri contentUri) {
        if (initialized) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v("DPlr", "setContentUri " + contentUri.toString());
        this.contentUri = contentUri;
    }

    @Override
    public boolean isPlaying() {
        return initialized && isPlaying;
    }

    @Override
    public int update() {
        return getCurrentPosition();
    }

    @Override
    public synchronized void seekTo(int msec) {
        // Seeks before initialize are dropped. During play, ticks continue from the new value:
        // seekTo(5000) followed by three ticks gives 5048.
        if (initialized()) {
            thePosition = msec;            
        }
    }

    @Override
    public synchronized int getCurrentPosition() {
        // Reports 0 whenever the player is not initialized, whatever value is stored.
        return !initialized() ? 0 : thePosition;
    }

    @Override
    public synchronized int getLastPosition() {
        return !initialized() ? 0 : thePosition;
    }

    @Override
    public boolean isAudioInternal() {
        return false;
    }

    @Override
    public void startMovie() {
        setPlayWhenReady(true);
        
    }

    protected void updateTimer(boolean start) {
    		synchronized(this) {
    			// A start call does something only when no timer exists, and a stop call only when
    			// one does, so repeated starts or stops change nothing.
    			if (timer == null) {
    				if (start) {
    					// The size is reported only when starting from position 0. Resuming after
    					// a pause, or after seeking away from 0, does not send it again.
    					if (thePosition == 0) { //only if at the beginning
    						super.onVideoSizeChanged(3440, 1536);
    					}
    					try {
    						// Each start creates a new executor; stopping cancels the ticks and
    						// shuts the executor down.
    						executor = new ScheduledThreadPoolExecutor(10);
    						timer = executor.scheduleAtFixedRate(new Runnable() {
								@Override
								public void run() {
									// Each tick adds 16 ms. The period is (long)(1000/60.0f) = 16
									// ms, so the simulated position roughly tracks real time at 60
									// ticks per second. The field is updated under the same lock as
									// seekTo, so a seek is not overwritten.
									synchronized (DummyPlayerWrapper.this) {
										thePosition += 16;
									}
									// The frame callback runs outside the lock and reads the
									// position again through getCurrentPosition.
									onFrameAvailable();
								}
    						}, 0, (long)(1000/60.0f), TimeUnit.MILLISECONDS );	
    					}catch(Exception e) {
    						FnPLog.v("DPlr", "Unable to start the timer");
    					}
    				}
    			}else {
    				if (!start) {
    					// cancel(false) lets a tick that is already running finish before the
    					// executor shuts down.
    					timer.cancel(false);
    					timer = null;
    					executor.shutdown();
    				}
    			}
    		}
    }

    @Override
    public void onFrameAvailable() {
      // Passes along whichever surface is attached, which is null after detachFromSurface.
      onFrameAvailable(theSurfaceTexture);        
    }

    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
      super.onWrapperFrameAvailable(surfaceTexture, getCurrentPosition());
    }
}
