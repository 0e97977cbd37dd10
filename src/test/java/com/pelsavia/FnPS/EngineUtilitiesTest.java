/*
 * Tests the device and utility classes the engine calls: AndroidManager, FnPLog, FnPRegex and
 * File_helper. Two shadows replace native calls: one counts battery temperature notifications, the
 * other returns a flag that decides whether FnPLog's message goes to the engine or falls back to
 * Android's Log. Their fields are static and shared, so each test sets them right before the step
 * it checks. Memory info and permissions come from Robolectric's shadows of the ActivityManager
 * and the application.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelsavia.ProjectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The engine's device and utility callees: AndroidManager, FnPLog, FnPRegex and File_helper. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineUtilitiesTest.ShadowEngineManager.class, EngineUtilitiesTest.ShadowEngineLog.class})
public class EngineUtilitiesTest {

    @Implements(AndroidManager.class)
    public static class ShadowEngineManager {
        /**
         * Counts calls made in place of the native notification; reset right before the broadcast
         * so only changes after it count.
         */
        static int temperatureChanges;

        @Implementation
        protected static void nativeBatteryTemperatureChanged() {
            temperatureChanges++;
        }
    }

    @Implements(FnPLog.class)
    public static class ShadowEngineLog {
        /**
         * False makes FnPLog write to Android's Log itself; true means the engine took the message
         * and nothing reaches Log.
         */
        static boolean engineTakes;

        @Implementation
        protected static boolean nativeLogMessage(int level, String tag, String msg) {
            return engineTakes;
        }
    }

    @Test
    public void androidManagerDescribesTheDevice() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 1000;
        memory.totalMem = 4000;
        // Set before the manager is built; getAvailableMemory and getTotalMemory return availMem
        // and totalMem unchanged.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        // An activity is needed as the target of the permission request later in the test.
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).create().get();
        AndroidManager manager = new AndroidManager(app, activity, new Handler(Looper.getMainLooper()));

        assertEquals(app.getPackageName(), manager.packageName);
        // applicationName is the part after the last dot of the package name: "a.b.c" gives "c".
        assertEquals(app.getPackageName().substring(app.getPackageName().lastIndexOf('.') + 1), manager.applicationName);
        assertEquals(1, manager.applicationVersion);
        assertEquals("com.pelsavia.ProjectActivity", manager.activityName);
        assertEquals("en_US", manager.fullLocale);
        assertEquals(Devices.getDeviceName(), manager.deviceType);
        assertEquals(1000, manager.getAvailableMemory());
        assertEquals(4000, manager.getTotalMemory());
        // Only the ordering is checked, for the empty path argument.
        assertTrue(manager.getTotalDisk("") >= manager.getAvailableDiskSpace(""));
        assertTrue(manager.getSharedLibraryPath().endsWith("/lib"));

        ShadowEngineManager.temperatureChanges = 0;
        // The temperature extra is in tenths of a degree Celsius: 371 becomes 37.1.
        app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 371));
        // The broadcast reaches the manager's receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(37.1f, manager.getBatteryTemperatureC(), 0.001f);
        // At least one notification is required, not exactly one.
        assertTrue(ShadowEngineManager.temperatureChanges > 0);

        // checkPermissions follows the grant state of WRITE_EXTERNAL_STORAGE.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertFalse(manager.checkPermissions());
        manager.requestPermissions();
        assertEquals(AndroidManager.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(manager.checkPermissions());
    }

    @Test
    public void logFallsBackToAndroidAtItsLevel() {
        ShadowEngineLog.engineTakes = false;
        FnPLog.d("T", "d");
        FnPLog.e("T", "e");
        FnPLog.i("T", "i");
        FnPLog.v("T", "v");
        FnPLog.w("T", "w");
        FnPLog.wtf("T", "wtf");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("T");
        int[] levels = logs.stream().mapToInt(l -> l.type).toArray();
        // Each FnPLog call maps to its own Android level, and wtf logs at ASSERT; calls are logged
        // in call order.
        assertArrayEquals(new int[] {Log.DEBUG, Log.ERROR, Log.INFO, Log.VERBOSE, Log.WARN, Log.ASSERT}, levels);

        ShadowEngineLog.engineTakes = true;
        // When the engine takes the message, e returns 0 and Android's Log gets nothing.
        assertEquals(0, FnPLog.e("Engine", "taken"));
        assertTrue(ShadowLog.getLogsForTag("Engine").isEmpty());
    }

    @Test
    public void regexMatchesWholeStringsWithGroups() {
        FnPRegex regex = FnPRegex.create(null, "(\\w+)-(\\d+)?");
        // matches requires the whole string to match and returns the full match first, then each
        // group.
        assertArrayEquals(new String[] {"movie-12", "movie", "12"}, regex.matches("movie-12"));
        // An optional group that took no part in the match comes back as null.
        assertArrayEquals(new String[] {"movie-", "movie", null}, regex.matches("movie-"));
        // The trailing space breaks the whole-string match, so the result is null rather than a
        // partial match.
        assertNull(regex.matches("movie-12 "));

        // An invalid pattern does not throw; error is set and every match returns null.
        FnPRegex bad = FnPRegex.create(null, "(unclosed");
        assertNotNull(bad.error);
        assertNull(bad.matches("(unclosed"));
    }

    @Test
    public void fileHelperTellsWhatExists() throws Exception {
        File dir = Files.createTempDirectory("fnps").toFile();
        File file = new File(dir, "movie.mp4");
        assertTrue(file.createNewFile());
        assertTrue(File_helper.doesFileExist(file.getPath()));
        // Directories count as existing too.
        assertTrue(File_helper.doesFileExist(dir.getPath()));
        assertFalse(File_helper.doesFileExist(new File(dir, "missing").getPath()));
    }
}
