/*
 * Robolectric tests of the expansion-file download path. The engine-facing APKXHelperProxy is
 * created once as a singleton, and an APKXDownloader holds two expansion files. A shadow replaces
 * the proxy's three native callbacks with entries in a shared event list, each prefixed by the
 * native instance. Each test starts from a cleared singleton and event list, an existing save
 * directory and native instance 42, and the directory tree is deleted afterwards. The tests check
 * when a download is started, that a refused licence reaches the engine as decErrorUnauthorized,
 * that completion copies aliased files before it is reported, and that progress and failure states
 * are forwarded.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 25: the engine drives APKXDownloader through APKXHelperProxy (its listener) and the helper its caller
 * gave; the expansion downloader stand-in always refuses the licence.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = APKXDownloaderTest.ShadowProxy.class)
public class APKXDownloaderTest {

    /** The engine's side of the proxy: records what reaches it. */
    @Implements(APKXHelperProxy.class)
    public static class ShadowProxy {
        /**
         * Static so the shadow methods and the tests share it; setUp clears it before every test.
         */
        static final List<String> events = new ArrayList<>();
        static File watched; // its length is recorded when completion is reported
        static DownloadProgressInfo progress;

        @Implementation
        protected void nativeOnDownloadCompleted(long instance) {
            // The alias length is read at the moment completion is reported, which is what lets a
            // test tell whether the copy was made before the report.
            events.add(instance + " completed, copy length " + watched.length());
        }

        @Implementation
        protected void nativeOnUpdateDownloadProgress(long instance, DownloadProgressInfo info) {
            events.add(instance + " progress");
            // Keeps the last info object itself, so a test can check identity and not only that a
            // progress event arrived.
            progress = info;
        }

        @Implementation
        protected void nativeOnReportError(long instance, int error, String text) {
            events.add(instance + " error " + error);
        }
    }

    /** A trivial download service, as the app would declare. */
    public static class TestDownloaderService extends DownloaderService {
    }

    /** The helper the proxy's caller gives: starts the download and answers from the downloader. */
    static class TestHelper implements IAPKXHelper {
        final APKXDownloader<TestDownloaderService> downloader;

        TestHelper(APKXDownloader<TestDownloaderService> downloader) {
            this.downloader = downloader;
        }

        @Override public String getAPKXPath(String fileName) { return downloader.getPath(fileName); }
        @Override public void startAPKXDownload() { downloader.startDownload(TestDownloaderService.class); }
        @Override public boolean isDownloading() { return downloader.isDownloading(); }
    }

    private Activity activity;
    private File obbDir;
    private APKXDownloader<TestDownloaderService> downloader;
    private APKXHelperProxy proxy;

    @Before
    public void setUp() {
        // The proxy is a static singleton; clearing its field lets create() below install this
        // test's helper instead of one left over from an earlier test.
        ReflectionHelpers.setStaticField(APKXHelperProxy.class, "mInstance", null);
        ShadowProxy.events.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        obbDir = new File(Helpers.getSaveFilePath(activity));
        assertTrue(obbDir.mkdirs() || obbDir.isDirectory());

        downloader = new APKXDownloader<>(activity);
        // The main file is expected at 5 bytes and the patch file at 4, both for version 3, which
        // obb() also uses. Only the patch file names an alias, extras.zip, which completion copies
        // to.
        downloader.addExpansionFile(new APKXDownloader.APKXFile(true, 3, 5, "movie"));
        downloader.addExpansionFile(new APKXDownloader.APKXFile(false, 3, 4, "extras", "extras.zip"));
        // The proxy acts both as the engine's helper and as the downloader's listener.
        // setNativeInstance(42) is what prefixes every recorded event with 42.
        proxy = APKXHelperProxy.create(new TestHelper(downloader));
        downloader.setListener(proxy);
        proxy.setNativeInstance(42);
    }

    @After
    public void tearDown() throws IOException {
        // Sorting in reverse order deletes files before their directories, because File.delete
        // fails on a directory that is not empty.
        try (var files = Files.walk(obbDir.toPath())) {
            files.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
        }
        ReflectionHelpers.setStaticField(APKXHelperProxy.class, "mInstance", null);
    }

    private File obb(boolean main) {
        // Builds the file name the expansion library expects for version 3, so the files written
        // here are the ones the downloader checks.
        return new File(obbDir, Helpers.getExpansionAPKFileName(activity, main, 3));
    }

    @Test
    public void startsOnlyForMissingFilesAndTheRefusedLicenceReachesTheEngine() throws IOException {
        // Both files get their expected lengths of 5 and 4 bytes, so neither counts as missing.
        Files.write(obb(true).toPath(), new byte[5]);
        Files.write(obb(false).toPath(), new byte[4]);

        // The engine's calls go through the singleton to the first caller's helper.
        APKXHelperProxy engineSide = APKXHelperProxy.instance();
        // A second create() returns the existing instance, so the new helper is ignored and calls
        // still reach the first downloader.
        assertSame(engineSide, APKXHelperProxy.create(new TestHelper(new APKXDownloader<>(activity))));
        assertEquals(obb(true).getPath(), engineSide.getAPKXPath("movie"));

        engineSide.startAPKXDownload();
        downloader.connect();
        downloader.disconnect();
        // With both files complete, starting the download, connecting and disconnecting send
        // nothing to the engine.
        assertTrue(ShadowProxy.events.isEmpty());

        // A file of another length counts as missing: the download is asked for and refused.
        Files.write(obb(false).toPath(), new byte[3]);
        engineSide.startAPKXDownload();
        // Exactly one event arrives: the licence refusal, mapped to decErrorUnauthorized and
        // reported for instance 42.
        assertEquals(List.of("42 error " + FnPDownloaderError.decErrorUnauthorized), ShadowProxy.events);
        assertFalse(engineSide.isDownloading());

        // Reconnecting after a disconnect asks again; connecting while connected does not.
        downloader.disconnect();
        downloader.connect();
        downloader.connect();
        // The count goes from one to two: only the reconnect after the disconnect adds an event.
        assertEquals(2, ShadowProxy.events.size());
    }

    @Test
    public void completionCopiesAliasedFilesBeforeReportingAndSanityCheckRecreatesThem() throws IOException {
        byte[] patch = {1, 2, 3, 4};
        Files.write(obb(false).toPath(), patch);
        File alias = new File(obbDir, "extras.zip");
        Files.write(alias.toPath(), new byte[9]); // a stale longer copy
        ShadowProxy.watched = alias;

        // Calls the client callback directly, with no service running.
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        // The alias already holds the patch's 4 bytes when completion is reported, replacing the 9
        // stale bytes, so the copy happens before the report.
        assertEquals(List.of("42 completed, copy length 4"), ShadowProxy.events);
        assertEquals(alias.getPath(), proxy.getAPKXPath("extras"));
        assertArrayEquals(patch, Files.readAllBytes(alias.toPath()));
        assertFalse(new File(obbDir, "movie").exists()); // no alias, no copy
        assertEquals(obb(true).getPath(), proxy.getAPKXPath("movie"));
        assertEquals("", proxy.getAPKXPath("unknown"));

        Files.write(alias.toPath(), new byte[9]);
        // The alias is overwritten with 9 bytes again, and sanityCheck restores the patch content
        // into it.
        downloader.sanityCheck();
        assertArrayEquals(patch, Files.readAllBytes(alias.toPath()));
    }

    @Test
    public void progressAndEachFailureStateReachTheEngine() {
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertTrue(proxy.isDownloading());
        downloader.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING); // leaves the state
        assertTrue(proxy.isDownloading());
        // Only identity is checked below, so the progress numbers are arbitrary.
        DownloadProgressInfo info = new DownloadProgressInfo(100, 40, 600, 1.5f);
        downloader.onDownloadProgress(info);
        assertSame(info, ShadowProxy.progress);

        // Each pair maps a library failure state to the engine code the listener must report; a
        // plain STATE_FAILED gets decUnknown.
        int[][] failures = {
                {IDownloaderClient.STATE_FAILED_FETCHING_URL, FnPDownloaderError.decErrorHttpDataError},
                {IDownloaderClient.STATE_FAILED_SDCARD_FULL, FnPDownloaderError.decErrorInsufficientSpace},
                {IDownloaderClient.STATE_FAILED_CANCELED, FnPDownloaderError.decErrorCanceled},
                {IDownloaderClient.STATE_FAILED, FnPDownloaderError.decUnknown}};
        for (int[] f : failures) {
            ShadowProxy.events.clear();
            // Each round first enters DOWNLOADING, so the final check shows that the failure state
            // itself clears the flag.
            downloader.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
            downloader.onDownloadStateChanged(f[0]);
            assertEquals(List.of("42 error " + f[1]), ShadowProxy.events);
            assertFalse(proxy.isDownloading());
        }
    }
}
