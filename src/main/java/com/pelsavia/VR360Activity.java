/*
 * Base activity for a 360-degree VR player whose playback runs in native code, reached through
 * static native methods that take the app pointer created in onCreate. The lifecycle callbacks
 * drive that native side: onCreate builds the pointer, a handler thread, the native singletons,
 * the download manager and the subtitles, and onStart/onStop and onResume/onPause start, stop,
 * pause and resume audio and playback around audio focus and a phone-state receiver. Private
 * shared preferences hold eye separation and a media seek record, and a second preference file
 * written by the download manager holds the downloaded revision and parameters. Reflection on the
 * "vr" system service reads and sets brightness.
 */
package com.pelsavia;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPLog;
import com.oculus.vrappframework.R;
import com.oculus.vrappframework.VrActivity;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.Locale;

//-----------------------------------------------------------------------
// VR360Activity
//-----------------------------------------------------------------------
public abstract class VR360Activity extends VrActivity
implements FnPDownloadManager.FnPDownloadManagerListener, AudioManager.OnAudioFocusChangeListener
{
	//-------------------------------------------------------------------
	// Native libraries
	//-------------------------------------------------------------------
	
	static {
		// Runs once, when the class is initialised, so both libraries are loaded before any native
		// method of this class is called.
		System.loadLibrary("FnPS");
		System.loadLibrary("vr360");
	}
	
	//-------------------------------------------------------------------
	// Native bindings
	//-------------------------------------------------------------------
	public abstract String getMovieSubPath();
	
	public native static void nativeUnloadPlugins();

	//-------------------------------------------------------------------
	// Shared Prefs
	//-------------------------------------------------------------------
	private final static String MEDIA_STATE_SHARED_PREFS = "Media_state_preferences";
	
	//-------------------------------------------------------------------
	// Classes
	//-------------------------------------------------------------------
	protected ApplicationParameters applicationParameters;
	protected AndroidManager androidManager = null;
	
	//-------------------------------------------------------------------
	// Audio
	//-------------------------------------------------------------------
	AudioManager audioManager = null;
	private Handler handler = null;
	private HandlerThread handlerThread = null;

	//-------------------------------------------------------------------
	// Startup state
	//-------------------------------------------------------------------
	private boolean isRestart = false;
	
	//-------------------------------------------------------------------
	// Call state monitoring
	//-------------------------------------------------------------------
	private int callState;
	/**
	 * Maps the string EXTRA_STATE of PHONE_STATE broadcasts to TelephonyManager call-state ints.
	 * Any other action, including DOWNLOAD_COMPLETE from the same filter, is ignored. It is
	 * registered in onCreate and onStart and unregistered in onStop.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Track phone call state changes
			if (intent.getAction().equals("android.intent.action.PHONE_STATE"))
			{
				// This assumes every PHONE_STATE intent carries EXTRA_STATE; a missing extra gives
				// null and the equals call below would throw.
				String newState = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				int newStateInt = -1;
				
				if ( newState.equals(TelephonyManager.EXTRA_STATE_IDLE) ) {
					newStateInt = TelephonyManager.CALL_STATE_IDLE;
				} 
				else if ( newState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK) ) {
					newStateInt = TelephonyManager.CALL_STATE_OFFHOOK;
				} 
				else if ( newState.equals(TelephonyManager.EXTRA_STATE_RINGING) ) {
					newStateInt = TelephonyManager.CALL_STATE_RINGING;
				}
				
				// An unrecognised state string leaves newStateInt at -1, so callState keeps its
				// previous value.
				if ( newStateInt != -1 )
				{
					FnPLog.v("VrActivity", "onReceive = " + intent.getAction() +"/"+newState);
					
					if (newStateInt == TelephonyManager.CALL_STATE_IDLE) {
						FnPLog.v("VrActivity", "onReceive = " + intent.getAction() +"/"+newState);
					}
					
					callState = newStateInt;
				}
			}
		}
	};
	
	//-------------------------------------------------------------------
	// Audio
	//-------------------------------------------------------------------
	boolean hasAudioFocus = false;
	
	/**
	 * The hasAudioFocus guard makes repeat calls no-ops while focus is held. When the request is
	 * refused the flag stays false, so the next onStart asks again.
	 */
	void requestAudioFocus() {
		if ( !hasAudioFocus ) {
			FnPLog.d("VrActivity","-- requestAudioFocus --");
			// Builds a throwaway exception only to log the caller's stack at verbose level,
			// showing which path asked for focus.
			Exception ex = new Exception();
			ex.fillInStackTrace();
			
			
			StackTraceElement s[] = ex.getStackTrace();
			
			for ( int i = 0; i < s.length; i++ ) {
				FnPLog.v("VrActivity","-- requestAudioFocus -- " +s[i].toString());
			}
			
			

			
			int result = audioManager.requestAudioFocus(
					this,
					AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);

			switch(result){
			case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
				FnPLog.d("VrActivity", "requestAudioFocus(): GRANTED audio focus");
				hasAudioFocus=true;
				break;
			case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
				FnPLog.d("VrActivity", "requestAudioFocus(): FAILED to gain audio focus");
				break;
			}
		}
	}
		
	/**
	 * Abandons focus only when requestAudioFocus had it granted, then clears the flag so a later
	 * onStart can request it again.
	 */
	void releaseAudioFocus()
	{
		if ( hasAudioFocus ) {
			FnPLog.d("VrActivity","-- releaseAudioFocus --");
			Exception ex = new Exception();
			ex.fillInStackTrace();
			

			StackTraceElement s[] = ex.getStackTrace();
			
			for ( int i = 0; i < s.length; i++ ) {
				FnPLog.v("VrActivity","-- releaseAudioFocus -- " +s[i].toString());
			}
			
			audioManager.abandonAudioFocus(this);
			hasAudioFocus = false;
		}
	}
	
	//-------------------------------------------------------------------
	// Native parameter pass through
	//-------------------------------------------------------------------
	float eyeSeparation = -0.08f;
	
	/**
	 * Pushes the current eye separation to native with mono mode off, then stores it in the
	 * activity's private preferences. commit writes synchronously, so the value is on disk before
	 * this returns. getAppPtr must already be set, so this runs only after nativeSetAppInterface
	 * in onCreate.
	 */
	void passCurrentParmsToNative()
	{
		nativeSetParms(getAppPtr(), eyeSeparation, false);
		
		SharedPreferences.Editor spe = getPreferences(Context.MODE_PRIVATE).edit();
		spe.putFloat("eyeSeparation", eyeSeparation);
		spe.commit();
	}

	//-------------------------------------------------------------------
	// Native methods
	//-------------------------------------------------------------------
	public native static long nativeSetAppInterface(VrActivity act,
			String fromPackageName, String incomingIntentString, String uri);

	public native static void nativeSetParms(long appPtr, float eyeSep,
			boolean monoMode);

	public native static void nativeStopAudioOutput(long appPtr);

	public native static void nativeSetAudioSource(boolean streaming);
	
	public native static void nativeApplicationIsRecovering(
			long appPtr, boolean stopped);

	public native static void nativeStartAudioOutput(long appPtr);

	public native static void nativeInitializeSingletons(ApplicationParameters parms);

	public native static boolean nativeHasMovie();

	public native static void nativeSetVRActivityIsFocused(long appPtr, boolean focused);

	public native static void nativePause(long appPtr);
	
	public native static void nativeResume(long appPtr);

	public native static void nativeResetAudio(long appPtr);
	
		/** The encoded path of the intent's data URI, or null if there is none. */
		String fileNameFromIntent(Intent intent)
		{
			String fileName = null;
			FnPLog.v("VrActivity", "fileNameFromIntent "+intent);
			if (intent != null)
			{
				Uri data = intent.getData();
				if (data != null) {
					FnPLog.v("VrActivity", "fileNameFromIntent = "+data.getEncodedPath());	
					fileName = data.getEncodedPath();
				}
			}
			return fileName;
		}
		
	
	//-------------------------------------------------------------------
	// Activity functions
	//-------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle bundle)
	{
		// The steps below run in dependency order. The handler thread must run before
		// AndroidManager receives its handler, the app pointer must exist before
		// passCurrentParmsToNative, and applicationParameters must exist before the download
		// manager and subtitles, which read its internal storage directory.
		super.onCreate(bundle);

		handlerThread = new HandlerThread("Looper thread");
		handlerThread.start();
		// Handler on a dedicated looper thread, so work posted through AndroidManager runs off the
		// UI thread. onPause and onDestroy drop whatever is queued on it.
		handler = new Handler(handlerThread.getLooper());
	
		androidManager = new AndroidManager(getApplicationContext(), this, handler);
		AndroidManager.nativeInitialize(androidManager);
		
		Intent intent = getIntent();

		String commandString = VrActivity.getCommandStringFromIntent(intent);
		String fromPackageNameString = VrActivity.getPackageStringFromIntent(intent);
		String uriString = VrActivity.getUriStringFromIntent(intent);

		setAppPtr(nativeSetAppInterface(this, fromPackageNameString,
				commandString, uriString));

		applicationParameters = new ApplicationParameters(this);
		nativeInitializeSingletons(applicationParameters);


		// isRestart starts false and is set to true only in onResume, so on a new activity object
		// this reads false.
		FnPLog.d("VrActivity","onCreate() "+(isRestart?"isRestart":""));
	
		// Create the download manager for our movie file
		downloadManager = new FnPDownloadManager("VrActivity", this, this, new File( getInternalFileStorageDirectory().getAbsolutePath() + File.separator + getMovieSubPath()), "VrActivity");

		FnPLog.d("VrActivity", "Build.BOARD: " +Build.BOARD);
		FnPLog.d("VrActivity", "Build.BRAND: " +Build.BRAND);
		FnPLog.d("VrActivity", "Build.CPU_ABI: " +Build.CPU_ABI);
		FnPLog.d("VrActivity", "Build.DEVICE: " +Build.DEVICE);
		FnPLog.d("VrActivity", "Build.DISPLAY: " +Build.DISPLAY);
		FnPLog.d("VrActivity", "Build.HARDWARE: " +Build.HARDWARE);
		FnPLog.d("VrActivity", "Build.HOST: " +Build.HOST);
		FnPLog.d("VrActivity", "Build.ID: " +Build.ID);
		FnPLog.d("VrActivity", "Build.MANUFACTURER: " +Build.MANUFACTURER);
		FnPLog.d("VrActivity", "Build.MODEL: " +Build.MODEL);
		FnPLog.d("VrActivity", "Build.PRODUCT: " +Build.PRODUCT);
		FnPLog.d("VrActivity", "Build.TAGS: " +Build.TAGS);
		FnPLog.d("VrActivity", "Build.TYPE: " +Build.TYPE);
		FnPLog.d("VrActivity", "Build.USER: " +Build.USER);
		
		audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

		// Manage call state changes
		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.intent.action.PHONE_STATE");  
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		this.registerReceiver(receiver, filter);  
		
			if ( !isRestart )
			{
				FnPLog.v("VrActivity", "Clearing mediaSource state");
				clearMediaStatePrefs();
			}

		// onStop and onDestroy clear these same preferences, so after either one the key is gone
		// and this falls back to 0.010f.
		eyeSeparation = getPreferences(Context.MODE_PRIVATE).getFloat("eyeSeparation", 0.010f);
		passCurrentParmsToNative();

		subtitles = new Subtitles();
		// The subtitle directory is getMovieSubPath up to its last '/'; for example
		// "Movies/Clip/clip.mp4" gives "Movies/Clip". A sub-path with no '/' gives lastIndexOf -1
		// and substring(0, -1) throws, so subclasses must return a path with at least one
		// directory.
		subtitles.load(this, getResources().getConfiguration().locale, getExternalAssetDirPrefixes(), getMovieSubPath().substring(0, getMovieSubPath().lastIndexOf('/')));
	}
	
	@Override
	protected void onDestroy()
	{
		FnPLog.d("VrActivity","onDestroy");
		
		
		// Forget any saved media state
		clearMediaStatePrefs();

		// Audio output is stopped before focus is released, so nothing plays after focus is
		// abandoned.
		nativeStopAudioOutput(getAppPtr());

		// Let audio go to the original state
		releaseAudioFocus();

		// Guarantee that no times are saved
		getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

		// With handler = null, any later onPause on this object would fail at
		// handler.removeCallbacksAndMessages.
		downloadManager = null;

		// Pending work is removed first, and only then is the looper thread asked to finish.
		handler.removeCallbacksAndMessages(null);
		handler = null;
		handlerThread.quitSafely();

		// The battery receiver is registered on the application context for this activity's life
		androidManager.deinitialize();

		// Runs before super.onDestroy, while the native app pointer is still in use by this class.
		nativeUnloadPlugins();

		super.onDestroy();

	}
	
	@Override
	protected void onStart()
	{
		FnPLog.d("VrActivity","onStart");

		// Focus state is pushed to native before the activity is visible. onStop sends false.
		nativeSetVRActivityIsFocused(getAppPtr(), true); // assume true on start.

		TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// Seeds callState from the current telephony state, because the receiver only sees changes
		// made after it is registered.
		callState = tm.getCallState();	

		IntentFilter filter = new IntentFilter();  
		filter.addAction("android.intent.action.PHONE_STATE");  
		filter.addAction("android.intent.action.DOWNLOAD_COMPLETE");
		this.registerReceiver(receiver, filter);  

		// Focus is requested before native audio output starts. onStop undoes both in the reverse
		// order.
		requestAudioFocus();
		nativeStartAudioOutput(getAppPtr());

		super.onStart();
	}
	
	@Override
	protected void onStop()
	{
		FnPLog.d("VrActivity","onStop");

		// Playback is paused natively before audio output stops and focus is released.
		callPause();
		
		nativeStopAudioOutput(getAppPtr());
		
		releaseAudioFocus();

		// Pairs with the registration in onStart.
		unregisterReceiver(receiver);
		
		nativeSetVRActivityIsFocused(getAppPtr(), false);
		
		// Clears the activity's private preferences, including the eyeSeparation key written by
		// passCurrentParmsToNative.
		getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

		super.onStop();
	}
	
	@Override
	protected void onResume()
	{
		FnPLog.d("VrActivity","onResume");
		
		isRestart = true;
		FnPLog.d("VrActivity","isRestart = true");
		
		// reset stays true only when a nonzero seek position is stored. A missing record reads as
		// 0, which means resume without the extra recovering call.
		boolean reset = true;
		
		if (getMediaStatePrefsSeekPosition() == 0) {
			FnPLog.d("VrActivity","getMediaStatePrefsSeekPosition() == 0");
			reset = false;
		} else {
			FnPLog.d("VrActivity","getMediaStatePrefsSeekPosition() != 0");
		}

		// Flags recovery unconditionally. When reset is true, callResume sends the same flag a
		// second time before nativeResume.
		nativeApplicationIsRecovering(getAppPtr(),true);
		callResume(reset);
		super.onResume();
	}
	
	@Override
	protected void onPause()
	{
		FnPLog.d("VrActivity","onPause()");
		
		callPause();

		FnPLog.d("VrActivity", "saving state");

		// Drops queued work on the looper thread so nothing runs against native state while
		// paused.
		handler.removeCallbacksAndMessages(null);
		
		super.onPause();
	}

	private void callPause() {

		FnPLog.d("VrActivity","callPause");
		
		nativePause(getAppPtr());
	}

	/**
	 * reset=true sends the recovering flag before resuming, and false resumes directly. onResume
	 * passes the seek-position check, and onHeadsetPutOn always passes false.
	 */
	private void callResume(boolean reset)
	{
		FnPLog.d("VrActivity","callResume "+(reset?"true":"false"));
		
		if ( reset ) {
			nativeApplicationIsRecovering(getAppPtr(), true);
		} 
		
		nativeResume(getAppPtr());
	}

	public void onHeadsetRemoved()
	{
		FnPLog.d("VrActivity", "onHeadsetRemoved()");
		// The download manager is told first, then native playback is paused, as onStop does.
		downloadManager.onHeadsetRemoved();
		callPause();
	}

	public void onHeadsetPutOn()
	{
		FnPLog.d("VrActivity", "onHeadsetPutOn()");
		callResume(false);
	}

	public void exitMyApp()
	{
	    android.os.Process.killProcess(android.os.Process.myPid());
	    System.exit(1);
	}

	private File getInternalFileStorageDirectory()
	{
		return applicationParameters.internalFileStorageDirectory;
	}

	// Directories searched for movie and subtitle files, so they can be
	// copied onto the device via USB or downloaded
	private LinkedList<String> getExternalAssetDirPrefixes()

	{
		// Candidate prefixes, each ending in a separator, are kept in search order, with internal
		// storage last. If SECONDARY_STORAGE or EXTERNAL_STORAGE is unset, System.getenv returns
		// null, and those entries begin with the text "null".
		LinkedList<String> movieDirPrefixes = new LinkedList<String>();

		movieDirPrefixes.add(Environment.getExternalStorageDirectory().getPath() + File.separator);
		movieDirPrefixes.add(System.getenv("SECONDARY_STORAGE") + File.separator);
		movieDirPrefixes.add(System.getenv("SECONDARY_STORAGE") + File.separator + "RetailMedia" + File.separator);
		movieDirPrefixes.add(System.getenv("EXTERNAL_STORAGE") + File.separator);
		movieDirPrefixes.add(System.getenv("EXTERNAL_STORAGE") + File.separator + "RetailMedia" + File.separator);
		movieDirPrefixes.add("/sdcard" + File.separator);
		movieDirPrefixes.add("/sdcard" + File.separator + "RetailMedia" + File.separator);
		movieDirPrefixes.add(getInternalFileStorageDirectory().getAbsolutePath() + File.separator);

		return movieDirPrefixes;
	}
	
    public void onWrapperFrameAvailable(SurfaceTexture surfaceTexture, int vRStatus) {
        FnPLog.d("VrActivity", "Calling native frame available");
        FnPLog.d("VrActivity", ">> " + System.currentTimeMillis() + " " + vRStatus);
	}
	
	/**
	 * Empties the media-state preference file that holds the seek position and playing flag. It is
	 * called from onCreate when not restarting and from onDestroy.
	 */
	private void clearMediaStatePrefs()
	{
		// Get the current record
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = prefs.edit();
		spe.clear();
		spe.commit();
	}

	private void setMediaStatePrefs(
			int seekPosition,
			boolean isPlaying )
	{
		FnPLog.v("VrActivity", "setMediaStatePrefs: "+seekPosition+", playing: "+isPlaying);
	
		// Get the current record
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor spe = prefs.edit();
		spe.putInt("seekposition", seekPosition);
		spe.putBoolean("isplaying", isPlaying);
		spe.commit();
	}
	
	/**
	 * A missing record reads as 0, which onResume treats as nothing to recover.
	 */
	private int getMediaStatePrefsSeekPosition()
	{
		// Get the current record
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, Context.MODE_PRIVATE);
		return prefs.getInt("seekposition", 0);
	}
	
	/**
	 * Defaults to false when no record has been stored.
	 */
	private boolean getMediaStatePrefsIsPlaying()
	{
		// Get the current record
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, Context.MODE_PRIVATE);
		return prefs.getBoolean("isplaying", false);
	}
	
	private Subtitles subtitles;
	
	/**
	 * Returns null until onCreate has built subtitles. After that it returns whatever Subtitles
	 * gives for the time.
	 */
	public String getSubtitle( double time )
	{
		String r = null;
		
		if ( subtitles != null ) {
			r = subtitles.getSubtitle(time);
		}
		
		return r;
	}
	
	/**
	 * The first path component is removed before the asset lookup; for example
	 * "subs/en_US/movie.srt" is checked as "en_US/movie.srt". A path with no '/' gives indexOf -1,
	 * so the whole string is kept. Any failure to open, including a missing asset, is caught and
	 * gives false.
	 */
	private boolean assetExists( String filePath )
	{
		boolean retValue = false;
		
		try {
			AssetManager assetManager = getAssets();
			// Strip the leading directory component
			filePath = filePath.substring(filePath.indexOf('/') + 1,filePath.length());
			FnPLog.v("LOCALE","Checking assets for path "+filePath);
			InputStream ims = assetManager.open(filePath);
			if ( ims != null ) {
			    // it worked
				retValue = true;
			}
			// Closes the stream opened just to test existence. The open is the only check that
			// matters.
			ims.close();
		} catch (Exception e) {
		    // not found
		}

		return retValue;
	}
	
	/**
	 * Prefers a full-locale subfolder, then a language subfolder, then the path itself. For
	 * example, with locale en_US, "subs/movie.srt" tries "subs/en_US/movie.srt" and then
	 * "subs/en/movie.srt", each checked by assetExists with the first component removed. Any
	 * exception returns the original path.
	 */
	public String getLocalisedAssetPath( String path )
	{
		String retPath = "";
		
		try {
			File fil = new File(path);
			
			// Look for a locale or language specific version in the assets.
			Locale l = getResources().getConfiguration().locale;
	
			//=> en_US
			String localeSpecificFile = new File(fil.getParent() + File.separator + l.toString(), fil.getName()).getPath();
			// Both candidates are built and checked before the choice, so assetExists runs twice
			// even when the locale file exists.
			String languageSpecificFile = new File(fil.getParent() + File.separator +l.getLanguage(), fil.getName()).getPath();
			
			FnPLog.v("LOCALE","Locale specific path "+localeSpecificFile);
			FnPLog.v("LOCALE","Language specific path "+languageSpecificFile);
			
			boolean localeSpecificFileExists = assetExists(localeSpecificFile);
			boolean languageSpecificFileExists = assetExists(languageSpecificFile);
			
			if ( localeSpecificFileExists ) {
				retPath = localeSpecificFile;
			} else if ( languageSpecificFileExists ) {
				retPath = languageSpecificFile;
			} else {
				retPath = path;	
			}
		} catch( Exception e ) {
			retPath = path;
		}
		
		return retPath;
	}
	
	//-------------------------------------------------------------------
	// Download manager
	//-------------------------------------------------------------------
	
	private FnPDownloadManager downloadManager;
	
	
	protected String getApplicationSpecificID()
	{
		return "";
	}

	@Override
	public void onReportError(FnPDownloadManager downloadManager, int error_code, String errorText)
	{
	}
	
	@Override
	public boolean onPreDownloadProgress(FnPDownloadManager downloadManager)
	{
		return false;
	}
	
	@Override
	public void onUpdateDownloadProgress(FnPDownloadManager downloadManager, FnPDownloadManager.DownloadInfo downloadInfo)
	{
	}
	
	@Override
	public void onDownloadCompleted(FnPDownloadManager downloadManager, SharedPreferences.Editor downloadManagerSharedPrefsEditor, int revision, String parameters)
	{
		// Read back by getDeprecatedLocalVersionRevision and its parameters twin
		downloadManagerSharedPrefsEditor.putLong(downloadManager.createDownloadField("downloadrevision"), revision);
		downloadManagerSharedPrefsEditor.putString(downloadManager.createDownloadField("downloadparameters"), parameters);
	}
	
	@Override	
	public boolean shouldDelayDownloadCheck(FnPDownloadManager downloadManager)
	{
		return false;
	}

	@Override
	public void createNotificationForCompletedDownload(FnPDownloadManager downloadManager)
	{
		// Resolves a resource reference such as "@string/name" by name in this package.
		// getIdentifier returns 0 for an unknown name, and getText then throws, so the string
		// resource must exist.
		class Tmp {
			public String getLocalisedString(String s, Context context ) {
				return context.getResources().getText( context.getResources().getIdentifier( s, null, context.getPackageName() ) ).toString();
			}
		};
		Tmp tmp = new Tmp();
		
		String title = tmp.getLocalisedString("@string/downloading_notification_complete", this);
		
		Intent mRec = new Intent(this, ProjectActivity.class);
		// FLAG_ONE_SHOT lets the pending intent be sent once. Tapping it opens ProjectActivity in
		// this package.
		PendingIntent pStartIntent = PendingIntent.getActivity(this, 0, mRec, PendingIntent.FLAG_ONE_SHOT);
		
		// Uses the deprecated Notification constructor: launcher icon, the localised title as
		// ticker text, and the current time as the timestamp.
		Notification n = new Notification(R.drawable.ic_launcher,
		    // The ticker text is what is shown when the notification is started.
				title,
		    // The time of the Notification
		    System.currentTimeMillis());
		n.contentIntent = pStartIntent;

			    NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			    // Same id each time, so the old notification is replaced
			    nManager.notify(0, n);
	}

	//-------------------------------------------------------------------
	// Callback for audio focus changes
	//-------------------------------------------------------------------

	@Override
	public void onAudioFocusChange(int focusChange) {
		switch(focusChange){
		case AudioManager.AUDIOFOCUS_GAIN:
			FnPLog.d("VrActivity", "onAudioFocusChangedListener: AUDIOFOCUS_GAIN");
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			FnPLog.d("VrActivity", "onAudioFocusChangedListener: AUDIOFOCUS_LOSS");
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			FnPLog.d("VrActivity", "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT");
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			FnPLog.d("VrActivity", "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK"); 
			break;
		}
	}
	
	public void overrideRevisionAndParameters( int [] revision, String [] parameters)
	{
	}
	
	public void improveMemory() {
		FnPLog.d("VrActivity","System.gc()");
		Thread note = new Thread ( new Runnable() {
			public void run() {
			}
		});
		note.start();
	}

	public void gracefullyQuit() {
		FnPLog.d( "VrActivity", "gracefullyQuit");
		// Ends the activity through the normal lifecycle, so onPause, onStop and onDestroy release
		// audio, the receiver and native plugins. exitMyApp kills the process instead.
		finish();
	}
	
	public void updateApplicationParameters(ApplicationParameters applicationParameters)
	{
	}
	
	/**
	 * Reads the revision stored by onDownloadCompleted, narrowing the long back to int. It gives 0
	 * when no download has completed. downloadManager is set in onCreate and cleared in onDestroy,
	 * so this must not be called after onDestroy.
	 */
	public int getDeprecatedLocalVersionRevision()
	{
		SharedPreferences sp = getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE);
		return (int) sp.getLong(downloadManager.createDownloadField("downloadrevision"), 0 );
		
	}
	public String getDeprecatedLocalVersionRevisionParameters()
	{
		SharedPreferences sp = getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE);
		// Gives an empty string when no download has completed.
		return sp.getString(downloadManager.createDownloadField("downloadparameters"), "" );
	}
	
	/**
	 * Calls setVRBright(int) on the "vr" system service by reflection. A missing service, a
	 * missing method or a failed call is only logged, so brightness stays unchanged without any
	 * error reaching the caller.
	 */
	public void setBrightness( final int iBrightness )
	{
		Object service = getSystemService("vr");
		if (null == service)
		{
			FnPLog.e( "VrActivity", "Unable to find VR system service" );
		}
		else
		{
			try
			{
				Method method = service.getClass().getMethod("setVRBright",  Integer.TYPE);
				try
				{
					method.invoke(service, iBrightness);
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
				{
					FnPLog.e( "VrActivity", "Exception: " + e.getMessage());
				}
			}
			catch (SecurityException | NoSuchMethodException e)
			{
				FnPLog.e( "VrActivity", "Exception: " + e.getMessage());
			}
		}
	}
	
	/**
	 * Returns -1 when the "vr" service or its getVRBright method is missing, when the call fails,
	 * or when the result is null or not an Integer. Otherwise it returns the unboxed value.
	 */
	public int getBrightness()
	{
		int brightness = -1;
		
		Object vr = getSystemService("vr");
		if (null == vr)
		{
			FnPLog.e( "VrActivity", "Unable to find VR system service" );
		}
		else
		{
			try
			{
				Method method = vr.getClass().getMethod("getVRBright");
				try
				{
					Object result = method.invoke(vr);
					try
					{
						brightness = (Integer) result;
					}
					catch (ClassCastException | NullPointerException e)
					{
						FnPLog.e( "VrActivity", "Exception: " + e.getMessage());
					}
				}
				catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
				{
					FnPLog.e( "VrActivity", "Exception: " + e.getMessage());
				}
			}
			catch (SecurityException | NoSuchMethodException e)
			{
				FnPLog.e( "VrActivity", "Exception: " + e.getMessage());
			}
		}
			
		return brightness;
	}

	/**
	 * Start the experience
	 * 
	 * @param iExperienceName
	 *            - package name of the experience to start
	 * @return always true
	 */
	public boolean startExperience(String iExperienceName)
	{
		// Starting the experience
		FnPLog.d("VrActivity", "Starting experience " + iExperienceName);
		try
		{
			// Explicit intent by component, so only the named package is targeted and no chooser
			// or resolution by action is involved.
			Intent intent = new Intent();
			// Only the package varies. The target class is always com.pelsavia.ProjectActivity
			// inside the given package.
			intent.setComponent(
				new ComponentName(iExperienceName, "com.pelsavia.ProjectActivity") );
				// Started for a result, so onActivityResult fires when the experience returns.
				startActivityForResult(intent, 0);
		}
		catch ( ActivityNotFoundException cnfe )
		{
			// The catch covers only an activity that cannot be found. In that case the previous
			// location is restored at once, the same as when a launched experience returns.
			FnPLog.e("VrActivity", "Exception: " + cnfe.getMessage());

			// Go back to the previous location
			ActionManagerWrapper.postActions( "goto:=@previous" );
		}

		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores the request code, result code and data, and posts the same return action for
		// every result.
		ActionManagerWrapper.postActions( "goto:=@previous" );
	}
	

 }
