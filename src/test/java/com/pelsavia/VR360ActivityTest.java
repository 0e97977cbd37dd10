/*
 * Robolectric tests of the activity's jobs: subtitles and asset paths by locale, audio focus, call
 * state, downloads, brightness, launching other experiences and headset handling, all run on
 * ProjectActivity. The shadows below stand in for the engine's static natives,
 * ActionManagerWrapper.postActions and the AudioManager focus calls, and record what they get in
 * static fields that setUp clears before each test. Several checks read private fields through
 * ReflectionHelpers, so renaming callState, downloadManager or mHandler in the activity or manager
 * breaks these tests.
 */
package com.pelsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.FnPDownloadManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The activity's jobs, with the engine's part played by shadows of its natives. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {VR360ActivityTest.ShadowEngineActivity.class, VR360ActivityTest.ShadowActions.class,
        VR360ActivityTest.CountingAudioManager.class})
public class VR360ActivityTest {

    // Shadows VR360Activity's static natives so pause and resume only bump counters; appPtr is
    // ignored.
    @Implements(VR360Activity.class)
    public static class ShadowEngineActivity extends ShadowActivity {
        /**
         * Static, so the counts are shared by every activity built in a test; setUp resets them.
         */
        static int pauses;
        static int resumes;

        @Implementation
        protected static void nativePause(long appPtr) {
            pauses++;
        }

        @Implementation
        protected static void nativeResume(long appPtr) {
            resumes++;
        }
    }

    // Keeps each posted action string in call order; tests compare the whole list, so both order
    // and duplicates matter.
    @Implements(ActionManagerWrapper.class)
    public static class ShadowActions {
        static List<String> posted = new ArrayList<>();

        @Implementation
        protected static void postActions(String actions) {
            posted.add(actions);
        }
    }

    // Always grants focus and counts each request and abandon.
    @Implements(AudioManager.class)
    public static class CountingAudioManager extends ShadowAudioManager {
        static int requests;
        static int abandons;

        @Implementation
        protected int requestAudioFocus(AudioManager.OnAudioFocusChangeListener l, int streamType, int durationHint) {
            requests++;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }

        @Implementation
        protected int abandonAudioFocus(AudioManager.OnAudioFocusChangeListener l) {
            abandons++;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        }
    }

    /** The device's "vr" system service, found by reflection. */
    public static class VrService {
        /**
         * The test checks this public field directly. The accessor names must match what the
         * activity looks up by reflection.
         */
        public int bright = 0;

        public void setVRBright(int value) {
            bright = value;
        }

        public int getVRBright() {
            return bright;
        }
    }

    // Static state outlives a test under the same runner, so every counter and the posted list
    // start empty.
    @Before
    public void setUp() {
        ShadowEngineActivity.pauses = 0;
        ShadowEngineActivity.resumes = 0;
        ShadowActions.posted.clear();
        CountingAudioManager.requests = 0;
        CountingAudioManager.abandons = 0;
    }

    private static ProjectActivity create(String qualifiers) {
        // The qualifiers are set before the activity is built so its locale and resources follow
        // them; the activity is only created, not started.
        RuntimeEnvironment.setQualifiers(qualifiers);
        return Robolectric.buildActivity(ProjectActivity.class).create().get();
    }

    @Test
    public void subtitlesFollowTheLocale() {
        ProjectActivity french = create("fr-rFR");
        assertEquals("Bonjour", french.getSubtitle(1.0));
        assertEquals("Bonjour", french.getSubtitle(3.5));
        // Cues end inclusively: 3.5 still shows "Bonjour" and 3.6 shows nothing. The ask for 2.0
        // after 5.5 checks that an earlier time still resolves after a later one.
        assertNull(french.getSubtitle(3.6));
        assertEquals("Deux\nlignes", french.getSubtitle(5.5));
        assertEquals("Bonjour", french.getSubtitle(2.0));

        // The region matters: fr-rCA gets its own text, de-rDE gets "Hello", and en-rUS gets no
        // subtitle at all.
        assertEquals("Allo", create("fr-rCA").getSubtitle(2.0));
        assertEquals("Hello", create("de-rDE").getSubtitle(2.0));
        assertNull(create("en-rUS").getSubtitle(2.0));
    }

    @Test
    public void localisedAssetPathPrefersLocaleThenLanguage() {
        ProjectActivity activity = create("fr-rFR");
        // The lookup tries the language_REGION folder first, then the language folder, and returns
        // the path unchanged when neither holds the file.
        assertEquals("assets/loc/fr_FR/a.txt", activity.getLocalisedAssetPath("assets/loc/a.txt"));
        assertEquals("assets/loc/fr/b.txt", activity.getLocalisedAssetPath("assets/loc/b.txt"));
        assertEquals("assets/loc/c.txt", activity.getLocalisedAssetPath("assets/loc/c.txt"));
    }

    @Test
    public void audioFocusIsAskedOnStartAndGivenUpOnce() {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).create().start();
        assertEquals(1, CountingAudioManager.requests);
        // Abandon must happen once across stop and destroy together; giving focus up in both
        // callbacks would make the count 2.
        controller.stop().destroy();
        assertEquals(1, CountingAudioManager.abandons);
    }

    @Test
    public void phoneStateBroadcastsUpdateTheCallState() {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).create().start().get();
        sendPhoneState(activity, TelephonyManager.EXTRA_STATE_OFFHOOK);
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, (int) ReflectionHelpers.getField(activity, "callState"));
        // An unrecognised state string leaves callState at its last known value.
        sendPhoneState(activity, "UNKNOWN");
        assertEquals(TelephonyManager.CALL_STATE_OFFHOOK, (int) ReflectionHelpers.getField(activity, "callState"));
        sendPhoneState(activity, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(TelephonyManager.CALL_STATE_IDLE, (int) ReflectionHelpers.getField(activity, "callState"));
    }

    private static void sendPhoneState(Context context, String state) {
        context.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra(TelephonyManager.EXTRA_STATE, state));
        // Broadcasts are queued, so the main looper is idled to run the receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void completedDownloadIsSavedAndNotified() {
        ProjectActivity activity = create("en-rUS");
        FnPDownloadManager manager = ReflectionHelpers.getField(activity, "downloadManager");
        // One URI with revision 7. The download id is kept in the manager's shared preferences
        // under the key built from "downloadid_0", and -1 is read back when nothing was stored.
        manager.startMovieDownload(new Uri[] {Uri.parse("http://127.0.0.1/movie/jw.mp4")}, 7, "quality=high");

        long id = activity.getSharedPreferences(manager.getDownloadStateSharedPrefs(), Context.MODE_PRIVATE)
                .getLong(manager.createDownloadField("downloadid_0"), -1);
        DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow request is marked successful so completion handling treats it as finished.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The receiver runs on the main looper and hands work to the manager's worker handler, so
        // both loopers are idled in that order before checking.
        shadowOf(Looper.getMainLooper()).idle();
        Looper worker = ((android.os.Handler) ReflectionHelpers.getField(manager, "mHandler")).getLooper();
        shadowOf(worker).idle();

        // Revision and parameters are stored only after the completed download is handled.
        assertEquals(7, activity.getDeprecatedLocalVersionRevision());
        assertEquals("quality=high", activity.getDeprecatedLocalVersionRevisionParameters());

        activity.createNotificationForCompletedDownload(manager);
        // The completion notification is looked up with id 0, and its content intent must open
        // ProjectActivity.
        Notification done = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertNotNull(done);
        Intent opens = shadowOf(done.contentIntent).getSavedIntent();
        assertEquals("com.pelsavia.ProjectActivity", opens.getComponent().getClassName());
    }

    @Test
    public void brightnessGoesThroughTheVrService() {
        ProjectActivity activity = create("en-rUS");
        // Without a "vr" service, getBrightness gives -1 and logs under the VrActivity tag.
        assertEquals(-1, activity.getBrightness());
        assertTrue(ShadowLog.getLogsForTag("VrActivity").stream().anyMatch(l -> l.msg.equals("Unable to find VR system service")));

        VrService service = new VrService();
        ShadowContextImpl base = (ShadowContextImpl) org.robolectric.shadow.api.Shadow.extract(RuntimeEnvironment.getApplication().getBaseContext());
        // The service is registered after the activity is created. setBrightness still reaches it,
        // so the lookup happens at call time.
        base.setSystemService("vr", service);
        activity.setBrightness(42);
        assertEquals(42, service.bright);
        assertEquals(42, activity.getBrightness());
    }

    @Test
    public void otherExperiencesReturnToThePreviousLocation() {
        ProjectActivity activity = create("en-rUS");
        // With checkActivities on, starting an unresolvable intent throws. startExperience still
        // returns true for a missing package and posts the goto action once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(activity.startExperience("com.pelsavia.missing"));
        assertEquals(List.of("goto:=@previous"), ShadowActions.posted);

        ComponentName other = new ComponentName("com.pelsavia.other", "com.pelsavia.ProjectActivity");
        // A MAIN filter is added for the other package's activity so the launch intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(other);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(other,
                new android.content.IntentFilter(Intent.ACTION_MAIN));
        activity.startExperience("com.pelsavia.other");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(other, started.intent.getComponent());
        // A successful launch posts nothing; the second identical action comes only when the
        // launched activity returns a result.
        assertEquals(1, ShadowActions.posted.size());

        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertEquals(List.of("goto:=@previous", "goto:=@previous"), ShadowActions.posted);
    }

    @Test
    public void headsetPausesResumesAndStopsDownloadNotifications() {
        ProjectActivity activity = create("en-rUS");
        FnPDownloadManager manager = ReflectionHelpers.getField(activity, "downloadManager");
        manager.startMovieDownload(new Uri[] {Uri.parse("http://127.0.0.1/movie/jw.mp4")}, 1, "");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting a download shows one notification.
        assertEquals(1, shadowOf(notifications).size());

        activity.onHeadsetRemoved();
        Looper worker = ((android.os.Handler) ReflectionHelpers.getField(manager, "mHandler")).getLooper();
        // The notifications are cleared through the worker looper. idleFor also runs work posted
        // with a delay of up to 500 ms.
        shadowOf(worker).idleFor(Duration.ofMillis(500));
        assertEquals(0, shadowOf(notifications).size());
        // Removing the headset pauses the engine once, and putting it back on resumes it once.
        assertEquals(1, ShadowEngineActivity.pauses);

        activity.onHeadsetPutOn();
        assertEquals(1, ShadowEngineActivity.resumes);

        activity.gracefullyQuit();
        // gracefullyQuit finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
