/*
 * Gathers package, device, locale, audio and storage details into public fields when constructed,
 * for native code to read after nativeInitialize receives this object. It also registers a battery
 * broadcast receiver that updates the temperature and notifies native code. Memory, disk and
 * permission queries run on demand through the context and activity given to the constructor.
 * deinitialize must be called to unregister the receiver registered here.
 */
package com.pelsavia.FnPS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.pelsavia.AndroidDl;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class AndroidManager {
  public static final int PERMISSION_REQUEST_CODE = 1;
  public String packageName = "";
  public String applicationName = "";
  public String applicationVersionName = "";
  /**
   * Keeps -1 when the package info lookup fails.
   */
  public int applicationVersion = -1;
  public String activityName = "";
  public String deviceManufacturer = "";
  public String deviceBrand = "";
  public String deviceProduct = "";
  public int deviceSdk = 0;
  public String deviceId = "";
  public String deviceModel = "";
  public String deviceHardware = "";
  public String deviceBoard = "";
  public String deviceCpu_abi = "";
  public String deviceDevice = "";
  public String deviceHost = "";
  public String deviceType = "";
  public String deviceOSVersion = "";
  public boolean isInternal = false;
  /**
   * Each audio field stays 0 when the system property is missing or not a number.
   */
  public int audioOutputFramesPerBuffer = 0;
  public int audioOutputSampleRate = 0;
  public int audioOutputLatency = 0;
  public String fullLocale = "";
  public String countryOnly = "";
  public String langOnly = "";
  public AssetManager assetManager = null;
  public String dataFolderRoot = null;
  /**
   * Degrees Celsius; stays 0 until a battery broadcast has been received.
   */
  public float batteryTemperature_C = 0;
  private Context context = null;
  private Activity activity = null;
  private Handler handler = null;
  private BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context arg0, Intent intent) {
      String action = intent.getAction();
      if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
        // The extra is in tenths of a degree, so 315 becomes 31.5; a missing extra gives 0.
        batteryTemperature_C = ((float) intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10);
        nativeBatteryTemperatureChanged();
      }
    }
  };

  public AndroidManager(Context iContext, Activity iActivity, Handler iHandler) {
    String libDir = iContext.getApplicationInfo().nativeLibraryDir;
    FnPLog.d("AndroidManager", "Native Library Directory:  " + libDir);
    AndroidDl.initialize(libDir);

    context     =   iContext;
    activity    =   iActivity;
    handler     =   iHandler;

    packageName = context.getPackageName();
    try {
      PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
      // The regex removes everything up to and including the last dot, so "com.example.game"
      // becomes "game".
      applicationName = packageInfo.packageName.replaceAll(".*\\.", "");
      applicationVersionName = packageInfo.versionName;
      applicationVersion = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      applicationName = "NameNotFound";
    }

    activityName = iActivity.getClass().getName();
    deviceManufacturer = Build.MANUFACTURER;
    deviceBrand = Build.BRAND;
    deviceProduct = Build.PRODUCT;
    deviceSdk = Build.VERSION.SDK_INT;
    deviceId = Build.ID;
    deviceModel = Build.MODEL;
    deviceHardware = Build.HARDWARE;
    deviceBoard = Build.BOARD;
    deviceCpu_abi = Build.CPU_ABI;
    deviceDevice = Build.DEVICE;
    deviceHost = Build.HOST;
    deviceType = Devices.getDeviceName();
    deviceOSVersion = System.getProperty("os.version");


    Locale locale =  context.getResources().getConfiguration().locale;
    // For example "en_US"; a locale with no country gives "en_".
    fullLocale = locale.getLanguage() + "_" + locale.getCountry();
    countryOnly = locale.getCountry();
    langOnly = locale.getLanguage();

    AudioManager manager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    try {
      // getProperty can return null, and parseInt(null) throws NumberFormatException, which the
      // catch turns into 0.
      audioOutputFramesPerBuffer = Integer.parseInt(manager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
    } catch(NumberFormatException nfe) {
      audioOutputFramesPerBuffer = 0;
    }
    try {
      audioOutputSampleRate = Integer.parseInt(manager.getProperty(android.media.AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
    } catch(NumberFormatException nfe) {
      audioOutputSampleRate = 0;
    }
    audioOutputLatency = 0;

    // getOutputLatency is hidden API, so it is looked up by reflection
    try {
      Method m_getOutputLatency = manager.getClass().getMethod("getOutputLatency", int.class);
      // Any failure, including a missing method or a null result, leaves the latency at 0.
      audioOutputLatency = (Integer) m_getOutputLatency.invoke(manager, AudioManager.STREAM_MUSIC);
    } catch (java.lang.Exception e) {
      audioOutputLatency = 0;
    }


    assetManager = context.getResources().getAssets();

    File externalPath = context.getExternalFilesDir(null);
    // Without shared storage, the app's internal files folder holds the data instead.
    if (externalPath == null) externalPath = context.getFilesDir();
    // Data lives in the app-specific external folder, else in the internal one.
    dataFolderRoot = externalPath.getAbsolutePath();

    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_BATTERY_CHANGED);
    // The battery receiver is registered until deinitialize and fires the native callback on every
    // battery change.
    context.registerReceiver(receiver, filter);

    System.gc();
  }

  public void deinitialize() {
    context.unregisterReceiver(receiver);
  }

  /**
   * Both memory queries fill a fresh MemoryInfo on each call and return byte counts.
   */
  public long getAvailableMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    return mi.availMem;
  }
  public long getTotalMemory() {
    ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    activityManager.getMemoryInfo(mi);
    return mi.totalMem;
  }

  public static boolean externalMemoryAvailable() {
    return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
  }

  /**
   * Measures the shared external storage directory whatever path is passed, and returns 0 when it
   * is not mounted. Total bytes are block count times block size: 1,000,000 blocks of 4096 bytes
   * give 4,096,000,000.
   */
  public long getTotalDisk(String path) {
    long   totalBlocks = 0;
    long   blockSize = 0;

    if (externalMemoryAvailable()) {
      File external_path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(external_path.getPath());
      blockSize = stat.getBlockSize();
      totalBlocks = stat.getBlockCount();
      return totalBlocks * blockSize;
    } else {
      return 0;
    }
  }

  /**
   * Returns the bytes available to apps on the shared external storage directory, whatever path is
   * passed, or 0 when it is not mounted.
   */
  public long getAvailableDiskSpace(String path) {
    long   blockSize = 0;
    long   availableBlocks = 0;


    if (externalMemoryAvailable()) {
      File external_path = Environment.getExternalStorageDirectory();
      StatFs stat = new StatFs(external_path.getPath());
      blockSize = stat.getBlockSize();
      availableBlocks = stat.getAvailableBlocks();
      return stat.getAvailableBytes();
    } else {
      return 0;
    }
  }

  public float getBatteryTemperatureC() {
    return batteryTemperature_C;
  }

  public String getSharedLibraryPath() {
    try {
      PackageManager pacman = context.getPackageManager();
      ApplicationInfo appInfo = pacman.getApplicationInfo(packageName, 0);

      // Joins the app data folder with "/lib"; the method returns an empty string if anything
      // fails.
      String path = appInfo.dataDir + "/lib";

      return path;
    } catch (Exception e) {
      FnPLog.v("AndroidManager", "getSharedLibraryPath() Exception: " + e.getMessage());
    }

    return "";
  }

  /**
   * Checks only write access to external storage.
   */
  public boolean checkPermissions()
  {
    int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    return result == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Before Android M, permissions are granted at install time, so no request is made; on M and
   * later the user's answer arrives in the activity's permission result callback tagged with
   * PERMISSION_REQUEST_CODE.
   */
  public void requestPermissions()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      if (!checkPermissions())
      {
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
      }
    }
  }

  public static native void nativeInitialize(AndroidManager manager);
  public static native void nativeDeinitialize();
  public static native void nativeBatteryTemperatureChanged();
}
