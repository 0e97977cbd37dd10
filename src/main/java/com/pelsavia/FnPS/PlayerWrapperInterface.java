package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;
import android.net.Uri;

public interface PlayerWrapperInterface {

	//	player states
	public static final int PLAYER_STATE_PRE_INIT	= 0;
	public static final int PLAYER_STATE_READY		= 1;
	public static final int PLAYER_STATE_ERROR		= 2;
	public static final int PLAYER_STATE_PLAYING	= 3;
	public static final int PLAYER_STATE_COMPLETED	= 4;
	public static final int PLAYER_STATE_BUFFERING	= 5;
	
	/**
	 * Called before the player is used to decode data, after it has been initialized/prepared
	 * Called on the rendering thread while the gl surface context is active, 
	 * to enable the player to generate console output for debugging etc. but also perform any necessary gl buffering and similar things. 
	 */
	public void initialize();
	/**
	 * 
	 * @return true if the player has been initialized via {@link #initialize()}
	 */
	public boolean initialized();
	
	/**
	 * Update the player. Can be called frequently (as often as the screen is updated)
	 * @return milliseconds until it expects next update.. This number is used to let the caller avoid unneccessary updates to reduce energy consumption.
	 * If the player is buffering instead of updating, it will return 0. This will info will make the caller call update again as soon as possible.
	 * If the player is playing, it will return the number of milliseconds until it expects next update to each a new video frame, assuming no seeks will be initiated... The caller should call update only when it is ready to fill the screen (as fast as possible).
	 * This method will be called only on the rendering thread while the surface context is active, 
	 * to enable it to begin aynchronic activity, read data from the media files, and do any necessary gl buffering.
	 */
	public int update();
	
	/**
	 * Call release as early as possible when the player can not be used and when it's possible to load another player.
	 * This should stop any and all threads belonging to the player.
	 * Will be called on the main thread
	 */
	public void release();
	/**
	 * Call releasable after update has duly been called, and all forked player threads have terminated.
	 * This method will be called only on the rendering thread while the surface context is active, 
	 * to enable it to terminate any sync operations, but must not call release (on the player) since that requires the player as a whole to stop.
	 */
	public boolean releasable();
	/**
	 * Methods below have no stated thread or call order; positions and seekTo share an int unit.
	 */
	public void setContentUri(Uri contentURI);
	public int getCurrentPosition();
	public int getLastPosition();
	public void seekTo(int p);
	public void setPlayWhenReady(boolean play);
	public boolean getPlayWhenReady();
	/**
	 * isPlaying and getPlayWhenReady may differ, for example while buffering.
	 */
	public boolean isPlaying();	
	public void onFrameAvailable();
	public void attachToSurface(SurfaceTexture surface_texture);
	public void detachFromSurface();
	public void startMovie();
	/**
	 * 
	 * @return true if the sound rendering is internal to the player application, false if the sound is rendered for an application or game that calls the player application (after it has been updated)
	 * The renderer delegates callbacks to this method to the one or more PlayerWrapper objects that currently has control over the sound. 
	 * The return value from the method determines if at worst the audio sources using the player are put on paused, or if the sound may still be rendered by somebody else.
	 * Therefore, if audio must be put on hold or stream, when the player is paused, it will have to be added manually in this method, as well as startMovie(), pause() and setPlayWhenReady(), etc. 
	 */
	public boolean isAudioInternal();	
	
	/**
	 * Turns a state code into its constant name for logging.
	 */
	public static class Helper {
		public static String stateToString(int state) {
			String s = "";
			switch (state) {
			case PLAYER_STATE_PLAYING:	s = "PLAYER_STATE_PLAYING";	break;
			case PLAYER_STATE_PRE_INIT:	s = "PLAYER_STATE_PRE_INIT";	break;
			case PLAYER_STATE_READY:	s =  "PLAYER_STATE_READY";	break;
			case PLAYER_STATE_ERROR:	s =  "PLAYER_STATE_ERROR";	break;
			case PLAYER_STATE_COMPLETED:s =  "PLAYER_STATE_COMPLETED"; break;
			case PLAYER_STATE_BUFFERING:s =  "PLAYER_STATE_BUFFERING"; break;
			// Any value outside 0 to 5 gives "<unkown>" instead of throwing.
			default: 					s =  "<unkown>";
			}	
			return s;
		}
	}
}
