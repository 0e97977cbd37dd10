/*
 * Collects the app's package name, a device description, the locale, audio output settings, the
 * asset manager and storage folders into public fields, all filled by the constructor. The
 * constructor reads each value from the activity's application context or from the Build and
 * AudioManager APIs. Values it cannot read fall back to a placeholder name or to zero. It ends by
 * passing the finished object to the activity's updateApplicationParameters, so the activity
 * receives it with every field already set.
 */
package com.pelsavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;

import com.pelsavia.FnPS.Devices;
import com.pelsavia.FnPS.FnPLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class ApplicationParameters {
    public String packageName = "";
    public String applicationName = "";

    // Description of the device built from the Build fields
    public String deviceIdentifiant = "";

    public boolean isInternal = false;
    public boolean hideSpinners = false;

    // Directory where downloaded files are stored
    public File internalFileStorageDirectory = null;

    /**
     * Absolute folder that holds the movie file, always ending with a separator, e.g.
     * ".../fnps/downloaded/Oculus/jurassic_world/".
     */
    public String downloadPath = "";

    /**
     * Each of these three stays 0 when the platform gives no value or a value that is not a
     * number.
     */
    public int audioOutputFramesPerBuffer = 0;
    public int audioOutputSampleRate = 0;
    public int audioOutputLatency = 0;

    // Locale information (language + country)
    public String fullLocale = "";
    public String countryOnly = "";
    public String langOnly = "";

    public AssetManager assetManager = null;

    public ApplicationParameters(VR360Activity activity) {
        // Get package
        Context context = activity.getApplicationContext();

        packageName = context.getPackageName();

        // Application name
        try {
            // Keeps only the text after the last dot of the package name, e.g.
            // "com.pelsavia.app" gives "app".
            applicationName = context.getPackageManager().getPackageInfo(packageName, 0).packageName.replaceAll(".*\\.", "");
        } catch (PackageManager.NameNotFoundException e) {
            // Fallback so that applicationName is never left empty when the package lookup fails.
            applicationName = "NameNotFound";
        }

        // Device identification

        deviceIdentifiant =  "Build.MANUFACTURER: " + Build.MANUFACTURER + " / ";
        deviceIdentifiant += "Build.BRAND: " + Build.BRAND + " / ";
        deviceIdentifiant += "Build.PRODUCT: " + Build.PRODUCT + " / ";
        deviceIdentifiant += "SDK: " + Build.VERSION.SDK_INT + " / ";
        deviceIdentifiant += "Build.ID: " + Build.ID + " / ";
        deviceIdentifiant += "Build.MODEL: " + Build.MODEL + " / ";
        deviceIdentifiant += "Build.HARDWARE: " + Build.HARDWARE + " / ";
        deviceIdentifiant += "Build.BOARD: " + Build.BOARD + " / ";
        deviceIdentifiant += "Build.CPU_ABI: " + Build.CPU_ABI + " / ";
        deviceIdentifiant += "Build.DEVICE: " + Build.DEVICE + " / ";
        deviceIdentifiant += "Build.HOST: " + Build.HOST + " / ";
        deviceIdentifiant += "Device: " + Devices.getDeviceName() + " / ";

        // Locale info

        Locale locale = context.getResources().getConfiguration().locale;
        // Joins language and country with an underscore, e.g. "fr_FR"; a locale with no country
        // gives "fr_".
        fullLocale = locale.getLanguage() + "_" + locale.getCountry();
        countryOnly = locale.getCountry();
        langOnly = locale.getLanguage();

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Get the number of frames per buffer
        String framesPerBuffer = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);

        // getProperty can return null, and Integer.parseInt(null) also throws
        // NumberFormatException, so a missing property ends as 0 too.
        try {
            audioOutputFramesPerBuffer = Integer.parseInt(framesPerBuffer);
        } catch (NumberFormatException e) {
            audioOutputFramesPerBuffer = 0;
        }

        // Get the device's sample rate
        String sampleRateStr = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

        try {
            audioOutputSampleRate = Integer.parseInt(sampleRateStr);
        } catch (NumberFormatException e) {
            audioOutputSampleRate = 0;
        }

        // Output latency, read through the hidden getOutputLatency method
        audioOutputLatency = 0;
        // getOutputLatency is looked up by reflection, so any failure leaves the latency at 0 and
        // only logs, including a missing method or a null result that cannot be unboxed.
        try {
            Method getOutputLatency = am.getClass().getMethod("getOutputLatency", int.class);
            audioOutputLatency = (Integer) getOutputLatency.invoke(am, AudioManager.STREAM_MUSIC);
        }
        catch (Exception e) {
            FnPLog.v("VrActivity", "Unable to retrieve the audio latency");
        }

        // Asset manager

        assetManager = context.getResources().getAssets();

        // Internal file storage

        File externalFilesDir = activity.getExternalFilesDir(null);
        // Without shared storage, the app's internal files folder holds the downloads instead.
        if (externalFilesDir == null) externalFilesDir = activity.getFilesDir();

        // fnps/downloaded/ inside that files directory
        internalFileStorageDirectory = new File(externalFilesDir.getAbsolutePath() + File.separator + "fnps/downloaded/");

        // Download path
        File targetPath = new File(internalFileStorageDirectory.getAbsolutePath() + File.separator + activity.getMovieSubPath());
        // Takes the folder of the movie file: with sub path "Oculus/jurassic_world/jw.mp4" the
        // target is ".../fnps/downloaded/Oculus/jurassic_world/jw.mp4" and its parent is
        // ".../fnps/downloaded/Oculus/jurassic_world", to which a separator is appended below.
        File parentPath = new File(targetPath.getParent() + File.separator);
        downloadPath = parentPath.getAbsolutePath() + File.separator;

        // Done

        activity.updateApplicationParameters(this);
    }

}
