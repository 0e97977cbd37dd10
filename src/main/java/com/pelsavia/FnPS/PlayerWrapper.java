/*
 * Connects a Java media player to its native peer and probes media files for audio layout. The
 * constructor stores a native pointer. Each state change, video size change, new frame and audio
 * source event is forwarded with that pointer to static CPPMediaPlayerListener methods.
 * getMediaInformation first logs metadata through MediaMetadataRetriever, then uses MediaExtractor
 * to count tracks and audio channels. It maps the number of audio tracks onto the direction bit
 * flags declared here.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public abstract class PlayerWrapper implements PlayerWrapperInterface {

	/**
	 * Starts null; getMediaInformation passes it to MediaMetadataRetriever.setDataSource.
	 */
	protected Context context = null;
	
	//	Stereo + location flag list
	public static int AUDIO_0L 			= 0x00002;	// 0ºL	
	/**
	 * Each direction uses one bit for left and one for right; the stereo flag ORs both, e.g.
	 * AUDIO_90_STEREO is 0x08|0x10 = 0x18.
	 */
	public static int AUDIO_0R 			= 0x00004;	// 0ºR
	public static int AUDIO_0_STEREO 	= AUDIO_0L|AUDIO_0R;	// 0ºST	
	public static int AUDIO_90L 		= 0x00008;	// 90ºL	
	public static int AUDIO_90R 		= 0x00010;	// 90ºR
	public static int AUDIO_90_STEREO	= AUDIO_90L|AUDIO_90R;	// 90ºST
	public static int AUDIO_180L 		= 0x00020;	// 180ºL	
	public static int AUDIO_180R 		= 0x00040;	// 180ºR
	public static int AUDIO_180_STEREO	= AUDIO_180L|AUDIO_180R;// 180ºST
	public static int AUDIO_270L 		= 0x00080;	// 270ºL	
	public static int AUDIO_270R 		= 0x00100;	// 270ºR
	public static int AUDIO_270_STEREO	= AUDIO_270L|AUDIO_270R;// 270ºST
	
	// Voice-over track
	public static int AUDIO_VOICE_OVER_TRACK = 0x00200; 

	/**
	 * Equals 0x1FE, all eight left/right bits; the voice-over bit 0x200 is not included.
	 */
	public static int AUDIO_ALL_DIRECTIONS = (AUDIO_0_STEREO|AUDIO_90_STEREO|AUDIO_180_STEREO|AUDIO_270_STEREO);	
	
	// Side flag lists
	public static int AUDIO_QUAD_FRONT 	= (AUDIO_0_STEREO|AUDIO_90_STEREO);
	/**
	 * Front is 0x1E (0º and 90º) and back is 0x1E0 (180º and 270º); ORed together they equal
	 * AUDIO_ALL_DIRECTIONS.
	 */
	public static int AUDIO_QUAD_BACK 	= (AUDIO_180_STEREO|AUDIO_270_STEREO);	

	
	/**
	 * The pointer is returned by getNativePtr and passed to every CPPMediaPlayerListener call.
	 */
	PlayerWrapper(long ptr) {
		native_ptr_ = ptr;
		System.gc();		
	}

	public void onPlayerStateChanged(int state) {
		CPPMediaPlayerListener.playerStateChanged(native_ptr_, state);
	}
	public void onVideoSizeChanged (int width, int height) {
		CPPMediaPlayerListener.videoSizeChanged(native_ptr_, width, height);
	}
	public void onWrapperFrameAvailable (SurfaceTexture surfaceTexture, int fbo_in) {
		FnPLog.d("CPPMediaPlayerListener", "CPPMediaPlayerListener.onWrapperFrameAvailable()");
		CPPMediaPlayerListener.wrapperFrameAvailable(native_ptr_, surfaceTexture, fbo_in);
	}
	public long getNativePtr() {
		return native_ptr_;
	}

	
	/**
	 * Asks native code for an ID matching the flags, builds a sink holding the native pointer and
	 * the source, and gives both back to the source.
	 */
	public void onNewAudioSource(int sourceTypeAndLocalization, AudioSource audio_source) {
		int sourceID = 
				CPPMediaPlayerListener.nativeCreateAudioSourceID(getNativePtr(), sourceTypeAndLocalization);
		AudioSink sink = new AudioSink(getNativePtr(), audio_source);
		audio_source.initializeSink(sourceID, sink);
	}
	public void onAllAudioSourcesCreated() {
		CPPMediaPlayerListener.nativeAllAudioSourcesCreated(getNativePtr());
	}
	
	private long native_ptr_ = 0;

	
	
	// Track and audio channel information of a media file
	
	public static class MediaInfo {
		Uri uri;
		int numTracks = 0;
		int videoTrackIndex = -1;
		int numAudioTracks = 0;
		int[] numberChannels = null;
		int[] trackIDs = null;
		String metadata = "";
		@Override public String toString() {
			String s = "";
			if(uri != null)
				s = uri.toString();
			else
				s = "<null>";
			s += " numTracks:" + Integer.toString(numTracks);
			s += " videoTrackIndex:" + Integer.toString(videoTrackIndex);
			s += " numAudioTracks:" + Integer.toString(numAudioTracks);
			s += " metadata:" + metadata;
			if(numberChannels != null)
				for(int i = 0; i < numberChannels.length; i++){
					// Channel counts are printed in hex, so 8 channels shows as 8 and 16 as 10.
					s += "\nnumberChannels[" + Integer.toString(i) + "]:" + Integer.toHexString(numberChannels[i]);
				}
			if(trackIDs != null)
				for(int i = 0; i < trackIDs.length; i++){
					s += "\ntrackIDs[" + Integer.toString(i) + "]:" + Integer.toHexString(trackIDs[i]);
				}
			return s;
		}
	}
	// Returns null if file can not be opened
	public MediaInfo getMediaInformation(String logtag, Uri uri)
	{
		MediaInfo mediainfo = new MediaInfo();
		mediainfo.uri = uri;
		
		MediaMetadataRetriever mdr = new MediaMetadataRetriever();

		try {
		    mdr.setDataSource(context, uri);
		    // Tries metadata keys 0 to 999 and logs each non-null value; nothing is stored in
		    // mediainfo.metadata, which stays empty.
		    for(int i = 0; i < 1000; i++)
		    {
		    	if(mdr.extractMetadata(i) != null)
		    		FnPLog.v(logtag, "Metadata: " + mdr.extractMetadata(i));
		    }
		} catch (Exception ex) { 
			// Metadata failures are only logged; track probing below still runs.
			FnPLog.v(logtag, "Exception: " + ex.getMessage());
		}
		try {
			mdr.release();
		} catch (IOException ex) {
			// Nothing more can be freed.
		}

		MediaExtractor mediaExtractor = new MediaExtractor();
		
		try {
			// On IOException the extractor is released and the method returns null; no partial
			// MediaInfo is returned.
			mediaExtractor.setDataSource(uri.toString());			// can throw IOException
		} catch(IOException e) {
			mediaExtractor.release();
			return null;
		}
		// Find video and audio tracks
		mediainfo.numTracks = mediaExtractor.getTrackCount();
		String firstchoicemime = "video/";	
		// First pass counts audio tracks so the arrays can be sized; if several tracks are video,
		// the last one becomes videoTrackIndex.
		for (int i = 0; i < mediainfo.numTracks; ++i) {
			MediaFormat format = mediaExtractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.contains(firstchoicemime)) {
				mediainfo.videoTrackIndex = i;
				FnPLog.v(logtag, "Found video track in stream #" + Integer.toString(mediainfo.videoTrackIndex));
			} 
			else if(mime.contains("audio/"))
			{
				FnPLog.v(logtag, "Found audio track in stream #" + Integer.toString(i) + " " + mime);
				mediainfo.numAudioTracks++;
			}
		}
		mediainfo.trackIDs = new int[mediainfo.numAudioTracks];
		mediainfo.numberChannels = new int [mediainfo.numAudioTracks];
		int audioTrackSentinel = 0;
		// Second pass fills channel counts in the same track order, so index k belongs to the k-th
		// audio track.
		for (int i = 0; i < mediainfo.numTracks; ++i) {
			MediaFormat format = mediaExtractor.getTrackFormat(i);
			String mime = format.getString(MediaFormat.KEY_MIME);
			if (mime.contains(firstchoicemime)) {
			} 
			else if(mime.contains("audio/"))
			{
					mediainfo.numberChannels[audioTrackSentinel] = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
					audioTrackSentinel++;
			}			
		}
			
		mediaExtractor.release();
		// Four tracks map, in order, to 0º, 90º, 180º and 270º stereo. Any count other than 1, 2
		// or 4 leaves every trackIDs entry at 0.
		if(mediainfo.numAudioTracks == 4){
			mediainfo.trackIDs[0] = AUDIO_0_STEREO;
			mediainfo.trackIDs[1] = AUDIO_90_STEREO;
			mediainfo.trackIDs[2] = AUDIO_180_STEREO;
			mediainfo.trackIDs[3] = AUDIO_270_STEREO;
		}
		// A single 8-channel track covers all directions, and a single 2-channel track is the
		// voice-over. Any other channel count leaves trackIDs[0] at 0.
		if(mediainfo.numAudioTracks == 1){
			if(mediainfo.numberChannels[0] == 8)
				mediainfo.trackIDs[0] = AUDIO_ALL_DIRECTIONS; 
			if(mediainfo.numberChannels[0] == 2)
				mediainfo.trackIDs[0] = AUDIO_VOICE_OVER_TRACK;
		}
		// Two tracks split into front (0x1E) and back (0x1E0), whatever their channel counts.
		if(mediainfo.numAudioTracks == 2){
			mediainfo.trackIDs[0] = AUDIO_QUAD_FRONT;
			mediainfo.trackIDs[1] = AUDIO_QUAD_BACK;
		}
		
		return mediainfo;
	}
	
}
