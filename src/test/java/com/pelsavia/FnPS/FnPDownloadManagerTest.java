/*
 * Drives the movie download under Robolectric two ways: through FnPDownloadManagerWrapper, whose
 * native callbacks ShadowEngine replaces with recorders, and through FnPDownloadManager with a
 * Java listener. The tests read download IDs back from the manager's SharedPreferences, set
 * status, bytes and failure reason on the shadow DownloadManager's requests, and broadcast
 * ACTION_DOWNLOAD_COMPLETE on the main looper. Polling and completion checks run only when the
 * test advances the manager's private worker looper, reached by reflection. Static recorder state
 * lives across tests, so setUp clears it before each one.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.util.ReflectionHelpers;

/** Job 9, the movie download: through FnPDownloadManagerWrapper as the engine drives it, and directly as the activity does. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FnPDownloadManagerTest.ShadowEngine.class, FnPDownloadManagerTest.ShadowReasonDownloadManager.class})
public class FnPDownloadManagerTest {

    /** The engine: records what the wrapper hands to native code. */
    @Implements(FnPDownloadManagerWrapper.class)
    public static class ShadowEngine {
        /**
         * Completion, notification and error callbacks in arrival order; copy-on-write lists so
         * the worker looper can append while the test thread reads.
         */
        static final List<String> calls = new CopyOnWriteArrayList<>();
        static final List<FnPDownloadManager.DownloadInfo> progress = new CopyOnWriteArrayList<>();
        /**
         * Answer given to nativeShouldDelayDownloadCheck; while true the completion check is put
         * off, so only "notify" is recorded.
         */
        static volatile boolean delayCheck;
        /**
         * Buffer handed to the completion callback, compared by identity with engineData to show
         * the wrapper passes the engine's own buffer through.
         */
        static volatile ByteBuffer data;

        @Implementation protected void nativeOnDownloadCompleted(ByteBuffer d) { data = d; calls.add("completed"); }
        /**
         * One entry per progress poll, so the list's size counts polls.
         */
        @Implementation protected void nativeOnUpdateDownloadProgress(ByteBuffer d, FnPDownloadManager.DownloadInfo s) { progress.add(s); }
        @Implementation protected void nativeCreateNotificationForCompletedDownload(ByteBuffer d) { calls.add("notify"); }
        @Implementation protected boolean nativeShouldDelayDownloadCheck(ByteBuffer d) { return delayCheck; }
        @Implementation protected void nativeOnReportError(ByteBuffer d, int code, String text) { calls.add("error " + code); }
    }

    /** Robolectric's DownloadManager answers 0 for COLUMN_REASON; this one answers the test's reason. */
    @Implements(DownloadManager.class)
    public static class ShadowReasonDownloadManager extends ShadowDownloadManager {
        /**
         * Set before a request is marked STATUS_FAILED so the manager reads this reason.
         */
        static volatile int reason;

        @Implementation @Override
        protected Cursor query(DownloadManager.Query query) {
            // Only getInt on the reason column is overridden; status, bytes and every other column
            // come from Robolectric's cursor unchanged.
            return new CursorWrapper(super.query(query)) {
                @Override public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_REASON) ? reason : super.getInt(column);
                }
            };
        }
    }

    /** The activity's side, for the manager created directly. */
    static class Listener implements FnPDownloadManager.FnPDownloadManagerListener {
        /**
         * Error codes only; the same code may arrive more than once.
         */
        final List<Integer> errors = new CopyOnWriteArrayList<>();
        volatile int notifications;
        volatile String completed;
        public void onReportError(FnPDownloadManager d, int code, String text) { errors.add(code); }
        /**
         * Stored as "revision parameters", e.g. 8 and "p=8" become "8 p=8".
         */
        public void onDownloadCompleted(FnPDownloadManager d, SharedPreferences.Editor spe, int revision, String parameters) { completed = revision + " " + parameters; }
        public void createNotificationForCompletedDownload(FnPDownloadManager d) { notifications++; }
        /**
         * Never delays, so completion is handled on the worker's next run.
         */
        public boolean shouldDelayDownloadCheck(FnPDownloadManager d) { return false; }
        public boolean onPreDownloadProgress(FnPDownloadManager d) { return true; }
        public void onUpdateDownloadProgress(FnPDownloadManager d, FnPDownloadManager.DownloadInfo info) { }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager dm = app.getSystemService(DownloadManager.class);
    // Opaque engine handle; only its identity matters.
    private final ByteBuffer engineData = ByteBuffer.allocateDirect(8);

    @Before
    public void setUp() {
        ShadowEngine.calls.clear();
        ShadowEngine.progress.clear();
        ShadowEngine.delayCheck = false;
        ShadowEngine.data = null;
        ShadowDownloadManager.reset();      // its static requests outlive a test under this shadow subclass
        // Each test starts on Wi-Fi, because requests allow NETWORK_WIFI only and progress stops
        // off Wi-Fi.
        setNetwork(ConnectivityManager.TYPE_WIFI);
    }

    private void setNetwork(int type) {
        // Connected, of the given type, subtype 0, available.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** The manager's private worker looper. */
    private static ShadowLooper worker(FnPDownloadManager manager) {
        // Reads the private field by name; renaming mHandler in the manager breaks these helpers.
        Handler handler = ReflectionHelpers.getField(manager, "mHandler");
        return shadowOf(handler.getLooper());
    }

    private static ShadowLooper worker(FnPDownloadManagerWrapper wrapper) {
        // The wrapper keeps its manager in the private field "downloadManager".
        return worker((FnPDownloadManager) ReflectionHelpers.getField(wrapper, "downloadManager"));
    }

    private SharedPreferences prefs(String managerID) {
        // Must match the file name the manager builds from its ID, or the tests read an empty
        // file.
        return app.getSharedPreferences("Download_state_preferences_" + managerID, Context.MODE_PRIVATE);
    }

    private ShadowDownloadManager.ShadowRequest request(long id) {
        // The inner shadowOf gives the shadow DownloadManager, which returns the enqueued Request;
        // the outer one gives its settable ShadowRequest.
        return shadowOf(shadowOf(dm).getRequest(id));
    }

    private void downloadComplete(long id) {
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // The manager's completion receiver runs on the main looper, so idling it delivers the
        // broadcast.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FnPDownloadManager.DownloadInfo lastProgress() {
        return ShadowEngine.progress.get(ShadowEngine.progress.size() - 1);
    }

    @Test
    public void engineDownloadGoesFromEnqueueThroughProgressToCompletion() {
        File target = new File(tmp.getRoot(), "movie");
        // With ID "movie.main" the preference keys become "movie_main_downloadid_N", the dot
        // turned into an underscore.
        FnPDownloadManagerWrapper wrapper = FnPDownloadManagerWrapper.create(engineData, "movie.main", app, target.getPath(), "Engine");
        wrapper.startMovieDownload(new String[] {"http://127.0.0.1/m/part1.bin", "http://127.0.0.1/m/part2.bin"});

        SharedPreferences sp = prefs("movie.main");
        // -1 marks a missing key, which request() would fail on.
        long[] ids = {sp.getLong("movie_main_downloadid_0", -1), sp.getLong("movie_main_downloadid_1", -1)};
        for (int i = 0; i < 2; i++) {
            ShadowDownloadManager.ShadowRequest r = request(ids[i]);
            assertEquals(Uri.parse("http://127.0.0.1/m/part" + (i + 1) + ".bin"), r.getUri());
            // Each part lands in the target folder under the URL's last path segment.
            assertEquals(Uri.fromFile(new File(target, "part" + (i + 1) + ".bin")), r.getDestination());
            assertEquals(DownloadManager.Request.NETWORK_WIFI, r.getAllowedNetworkTypes());
        }
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(FnPDownloadManager.NOTIFICATION_FIRST_INDEX);
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("custom_notification", app.getResources().getResourceEntryName(n.contentView.getLayoutId()));

        // Polled once a second, bytes summed over both downloads.
        ShadowLooper worker = worker(wrapper);
        // Drains start-up tasks first so the next poll sees the bytes set below.
        worker.idle();
        request(ids[0]).setStatus(DownloadManager.STATUS_RUNNING);
        request(ids[0]).setBytesSoFar(100);
        request(ids[0]).setTotalSize(1000);
        request(ids[1]).setStatus(DownloadManager.STATUS_RUNNING);
        request(ids[1]).setBytesSoFar(50);
        request(ids[1]).setTotalSize(2000);
        int polls = ShadowEngine.progress.size();
        // One second gives exactly one poll: bytes 100 + 50 = 150 of 1000 + 2000 = 3000.
        worker.idleFor(Duration.ofSeconds(1));
        assertEquals(polls + 1, ShadowEngine.progress.size());
        assertTrue(lastProgress().downloading);
        assertEquals(150, lastProgress().downloadedBytes);
        assertEquals(3000, lastProgress().bytesToDownload);
        assertTrue(wrapper.isDownloading());

        // Off Wi-Fi the engine hears of no progress.
        setNetwork(ConnectivityManager.TYPE_MOBILE);
        // Two seconds on mobile add no progress entry.
        worker.idleFor(Duration.ofSeconds(2));
        assertEquals(polls + 1, ShadowEngine.progress.size());

        // Completion: checked once the engine stops asking for a delay.
        request(ids[0]).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(ids[1]).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        ShadowEngine.delayCheck = true;
        // The broadcast for the first ID brings the notification at once; completion waits for the
        // worker.
        downloadComplete(ids[0]);
        worker.idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("notify"), ShadowEngine.calls);
        ShadowEngine.delayCheck = false;
        // With the delay lifted, one more second completes the set.
        worker.idleFor(Duration.ofSeconds(1));
        assertEquals(List.of("notify", "completed"), ShadowEngine.calls);
        assertTrue(ShadowEngine.data == engineData);
        // Completion removes the stored download IDs.
        assertFalse(sp.contains("movie_main_downloadid_0"));
        assertFalse(wrapper.isDownloading());
    }

    @Test
    public void failureReportsReasonAndDeletesFilesSuccessHandsRevision() throws Exception {
        Listener listener = new Listener();
        File folder = new File(tmp.newFolder("downloaded"), "movie");
        FnPDownloadManager manager = new FnPDownloadManager("VrActivity", app, listener, folder, "VrActivity");
        SharedPreferences sp = prefs("VrActivity");
        Uri[] movie = {Uri.parse("http://127.0.0.1/m/movie.bin")};

        manager.startMovieDownload(movie, 7, "p=7");
        long id = sp.getLong("VrActivity_downloadid_0", -1);
        // The manager built directly is expected to download into the target's parent, so the
        // stale part sits there.
        File part = new File(folder.getParentFile(), "movie.bin");
        Files.write(part.toPath(), new byte[] {1, 2, 3});
        ShadowReasonDownloadManager.reason = DownloadManager.ERROR_INSUFFICIENT_SPACE;
        request(id).setStatus(DownloadManager.STATUS_FAILED);
        downloadComplete(id);
        // One second lets the worker see the failure and report it.
        worker(manager).idleFor(Duration.ofSeconds(1));
        assertEquals(Set.of(FnPDownloaderError.decErrorInsufficientSpace), Set.copyOf(listener.errors));
        assertFalse(part.exists());
        // The failed request is removed from DownloadManager along with its file.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertEquals(null, listener.completed);

        manager.startMovieDownload(movie, 8, "p=8");
        id = sp.getLong("VrActivity_downloadid_0", -1);
        int shown = listener.notifications;
        // An ID that is not the set's first must not raise the notification.
        downloadComplete(id + 1);                      // not the first download: no notification
        worker(manager).idle();
        assertEquals(shown, listener.notifications);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id);
        // The notification comes from the broadcast itself; the revision is handed over only after
        // the worker runs.
        assertEquals(shown + 1, listener.notifications);
        worker(manager).idle();
        assertEquals("8 p=8", listener.completed);
    }

    // A smaller set started after a larger one that ended with a failure is judged on its own downloads.
    @Test
    public void smallerSetAfterAFailedLargerOneCompletes() {
        Listener listener = new Listener();
        FnPDownloadManager manager = new FnPDownloadManager("set", app, listener, new File(tmp.getRoot(), "movie"), "set");
        SharedPreferences sp = prefs("set");
        Uri a = Uri.parse("http://127.0.0.1/m/a.bin");
        manager.startMovieDownload(new Uri[] {a, Uri.parse("http://127.0.0.1/m/b.bin")}, 7, "p=7");
        worker(manager).idle();
        request(sp.getLong("set_downloadid_0", -1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The larger set ends with one success and one failure, leaving a stale index-1 ID.
        request(sp.getLong("set_downloadid_1", -1)).setStatus(DownloadManager.STATUS_FAILED);

        // The new one-part set reuses index 0; completion must ignore the old index-1 download.
        manager.startMovieDownload(new Uri[] {a}, 8, "p=8");
        long id = sp.getLong("set_downloadid_0", -1);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        downloadComplete(id);
        worker(manager).idle();
        assertEquals("8 p=8", listener.completed);
    }

    @Test
    public void stampCancelAndDeleteRules() throws Exception {
        File target = tmp.newFolder("movie");
        FnPDownloadManagerWrapper wrapper = FnPDownloadManagerWrapper.create(engineData, "movie", app, target.getPath(), "Engine");
        SharedPreferences sp = prefs("movie");
        String[] movie = {"http://127.0.0.1/m/movie.bin"};
        // 12 h = 43,200,000 ms, the age at which a stamped download counts as abandoned.
        long twelveHours = Duration.ofHours(12).toMillis();

        wrapper.startMovieDownload(movie);
        request(sp.getLong("movie_downloadid_0", -1)).setStatus(DownloadManager.STATUS_RUNNING);
        // Stamped 12 h minus one minute ago: still downloading.
        sp.edit().putLong("movie_downloadstamp", ShadowSystem.currentTimeMillis() - twelveHours + 60_000).commit();
        assertTrue(wrapper.isDownloading());
        // Stamped exactly 12 h ago: not downloading, and the stored ID is dropped.
        sp.edit().putLong("movie_downloadstamp", ShadowSystem.currentTimeMillis() - twelveHours).commit();
        assertFalse(wrapper.isDownloading());
        assertFalse(sp.contains("movie_downloadid_0"));

        wrapper.startMovieDownload(movie);
        assertTrue(sp.contains("movie_downloadid_0"));
        // Cancelling removes the ID, the stamp and the enqueued request.
        wrapper.cancelMovieDownload();
        assertFalse(sp.contains("movie_downloadid_0") || sp.contains("movie_downloadstamp"));
        assertEquals(0, shadowOf(dm).getRequestCount());

        File part = new File(target, "movie.bin");
        Files.write(part.toPath(), new byte[] {1});
        // Revision and parameters are kept under keys prefixed with the manager ID; deleting data
        // removes both with the files.
        sp.edit().putLong("movie_downloadrevision", 5).putString("movie_downloadparameters", "p").commit();
        wrapper.deleteDownloadedData();
        assertFalse(part.exists());
        assertFalse(sp.contains("movie_downloadrevision") || sp.contains("movie_downloadparameters"));
    }

    @Test
    public void emulationFileMakesOneHundredSecondDownloadOncePerNumber() throws Exception {
        File file = new File("/mnt/sdcard/fnp_emulate_download.txt");
        List<File> madeFolders = new ArrayList<>();
        // Collects, deepest first, only the missing parent folders that mkdirs will create, so
        // cleanup removes just those.
        for (File d = file.getParentFile(); !d.exists(); d = d.getParentFile()) {
            madeFolders.add(d);
        }
        try {
            file.getParentFile().mkdirs();
            // The number in the file decides whether emulation runs.
            Files.writeString(file.toPath(), "3\n");
            FnPDownloadManagerWrapper wrapper = FnPDownloadManagerWrapper.create(engineData, "emu", app, tmp.getRoot().getPath(), "Engine");
            String[] movie = {"http://127.0.0.1/m/movie.bin"};

            wrapper.startMovieDownload(movie);
            // Emulation enqueues nothing with DownloadManager.
            assertEquals(0, shadowOf(dm).getRequestCount());
            ShadowLooper worker = worker(wrapper);
            // 100 reports in 99 s: one at the start and one per second, 1000 bytes each of
            // 100,000, so 99,000 now.
            worker.idleFor(Duration.ofSeconds(99));
            assertEquals(100, ShadowEngine.progress.size());
            assertTrue(lastProgress().downloading);
            assertEquals(99_000, lastProgress().downloadedBytes);
            assertEquals(100_000, lastProgress().bytesToDownload);
            assertEquals(List.of(), ShadowEngine.calls);
            // The hundredth second ends emulation: not downloading, and completion reported.
            worker.idleFor(Duration.ofSeconds(1));
            assertFalse(lastProgress().downloading);
            assertEquals(List.of("completed"), ShadowEngine.calls);

            // The number was already used once, so this start enqueues a real download.
            wrapper.startMovieDownload(movie);            // same number: a real download
            assertEquals(1, shadowOf(dm).getRequestCount());
        } finally {
            // Removes the file, then the created folders deepest first, so each is empty when
            // deleted.
            file.delete();
            for (File d : madeFolders) {
                d.delete();
            }
        }
    }
}
