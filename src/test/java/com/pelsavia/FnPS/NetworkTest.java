/*
 * Runs HTTP_fetcher, URL_helper and NetworkConnectivity against a real HttpServer on a free
 * loopback port. Robolectric shadows both the connectivity service and the fetcher's three native
 * report methods. Each fetcher test starts downloads and then takes reports one at a time from the
 * shared queue, which is cleared before every test, so both the order and the count of reports can
 * be checked. One catch-all handler records every request and serves fixed bodies, a /slow path
 * that can be held open, redirects and 404s. Two latches let a test hold /slow while it queues or
 * cancels more work.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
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
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Jobs 14-16: HTTP_fetcher, URL_helper and NetworkConnectivity against a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NetworkTest.ShadowFetcher.class)
public class NetworkTest {

    /** Plays the engine: records each report HTTP_fetcher hands to it, with the first byte of its data. */
    @Implements(HTTP_fetcher.class)
    public static class ShadowFetcher {
        /**
         * Static because the test never holds the shadow instance and reaches the queue through
         * the class; it is shared by all tests, so setUp clears it. The queue is unbounded, so add
         * always returns true.
         */
        static final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<>();

        /**
         * Each entry is the report kind followed by the first byte of the data handed over, so
         * "completed7" shows the fetcher passed back data that still starts with the 7 written in
         * fetcher().
         */
        @Implementation
        protected boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer d) { return reports.add("completed" + d.get(0)); }

        @Implementation
        protected boolean nativeHTTPFetcherReportError(ByteBuffer d) { return reports.add("error" + d.get(0)); }

        /**
         * Recorded as its own kind, so a test can see it arrive before the error report that
         * follows it.
         */
        @Implementation
        protected boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer d) { return reports.add("unavailable" + d.get(0)); }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> requests = new CopyOnWriteArrayList<>();
    /**
     * slowArrived is counted down once /slow is inside the handler; releaseSlow holds that handler
     * for up to 10 seconds.
     */
    private final CountDownLatch slowArrived = new CountDownLatch(1);
    private final CountDownLatch releaseSlow = new CountDownLatch(1);
    private final byte[] body = new byte[3000];
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        ShadowFetcher.reports.clear();
        // Each byte is i * 7 cut to 8 bits, for example i = 37 gives 259, stored as 3.
        for (int i = 0; i < body.length; i++) body[i] = (byte) (i * 7);
        // Port 0 lets the system pick a free port, so base must be built from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool means a handler blocked on releaseSlow does not stop other requests from
        // being served.
        server.setExecutor(Executors.newCachedThreadPool());
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The Host header is recorded so a test can tell which host name a redirect actually
            // reached.
            requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + path);
            byte[] out = null;
            int status = 200;
            // The CRLF and the missing final newline are deliberate: the tests expect the
            // fetcher's content to be "a\nb\n".
            if (path.equals("/text")) out = "a\r\nb".getBytes();
            else if (path.equals("/line")) out = "v1.2".getBytes();
            else if (path.equals("/bin")) out = body;
            else if (path.equals("/slow")) {
                slowArrived.countDown();
                // Both a timeout and an interruption fall through to sending the body, so this
                // handler never waits longer than 10 seconds.
                try { releaseSlow.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
                out = "slow".getBytes();
            } else if (path.startsWith("/to-")) {
                // /to-localhost and /to-127.0.0.1 redirect to /movie on that host
                ex.getResponseHeaders().add("Location", "http://" + path.substring(4) + ":" + server.getAddress().getPort() + "/movie");
                status = 302;
            } else if (!path.equals("/movie")) status = 404;
            // /movie, redirects and 404s leave out null, and a HEAD request never gets a body,
            // even on a path that has one.
            boolean empty = out == null || ex.getRequestMethod().equals("HEAD");
            // A length of -1 tells HttpServer that no body follows; otherwise the exact length is
            // sent.
            ex.sendResponseHeaders(status, empty ? -1 : out.length);
            if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            ex.close();
        });
        server.start();
        // Wi-Fi is the default, so downloads using CONNECTION_FLAG_WIFI match unless a test
        // switches the network.
        setActiveNetwork(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        // Frees a /slow handler that is still blocked; this has no effect if the test already
        // counted the latch down.
        releaseSlow.countDown();
        server.stop(0);
    }

    private void setActiveNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Passing null clears the active network; otherwise the active network is a connected,
        // available network of the given type with subtype 0.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static String nextReport() throws InterruptedException {
        // A missing report fails the test after 10 seconds instead of hanging, because poll
        // returns null on timeout.
        String r = ShadowFetcher.reports.poll(10, TimeUnit.SECONDS);
        assertNotNull("no report reached the engine", r);
        return r;
    }

    private HTTP_fetcher fetcher() {
        ByteBuffer data = ByteBuffer.allocateDirect(16);
        // An absolute put leaves the buffer's position unchanged; the 7 is the marker that every
        // shadow report echoes.
        data.put(0, (byte) 7);
        return HTTP_fetcher.create(data, context);
    }

    // Job 14: text into content, a body into a file, each reported complete to the engine.
    @Test
    public void fetcherDownloadsTextAndFilesAndReportsCompletion() throws Exception {
        HTTP_fetcher f = fetcher();
        f.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertEquals("completed7", nextReport());
        assertEquals("a\nb\n", f.content);

        File dest = new File(tmp.getRoot(), "movie.bin");
        // The three-argument form writes to dest instead of content.
        f.startDownloading(base + "/bin", dest.getPath(), NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertEquals("completed7", nextReport());
        assertArrayEquals(body, Files.readAllBytes(dest.toPath()));
        // After the earlier text download filled content, the file download is expected to reset
        // it to null and leave error empty.
        assertNull(f.content);
        assertEquals("", f.error);
    }

    // An error status, a refused connection and an unmatched connection type each end in an error report.
    @Test
    public void fetcherReportsErrors() throws Exception {
        HTTP_fetcher f = fetcher();
        f.startDownloading(base + "/missing", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertEquals("error7", nextReport());
        // HttpURLConnection throws FileNotFoundException when reading a 404; f.error is passed as
        // the message so it is printed on failure.
        assertTrue(f.error, f.error.contains("FileNotFoundException"));
        assertNull(f.content);

        // With the server stopped, the next connection is refused.
        server.stop(0);
        File dest = new File(tmp.getRoot(), "refused.bin");
        f.startDownloading(base + "/bin", dest.getPath(), NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertEquals("error7", nextReport());
        assertTrue(f.error, f.error.contains("ConnectException"));

        // The active network is mobile, but the flags allow only Wi-Fi or Ethernet: the test
        // expects an unavailable report, then an error report, and nothing after them.
        setActiveNetwork(ConnectivityManager.TYPE_MOBILE);
        f.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_WIFI | NetworkConnectivity.CONNECTION_FLAG_ETHERNET);
        assertEquals("unavailable7", nextReport());
        assertEquals("error7", nextReport());
        assertEquals("No authorized connection", f.error);
        assertTrue(ShadowFetcher.reports.isEmpty());
    }

    // cancelDownloading drops a download still waiting behind the running one: it never reaches the server or the engine.
    @Test
    public void fetcherCancelDropsAWaitingDownload() throws Exception {
        HTTP_fetcher f = fetcher();
        f.startDownloading(base + "/slow", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        // Waits until /slow is inside the handler, so the fetcher is busy and the next download
        // has to wait.
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        f.startDownloading(base + "/line", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        f.cancelDownloading();
        assertNull(f.future);
        releaseSlow.countDown();
        assertEquals("completed7", nextReport());
        // A later download runs after the cancelled one's turn on the same worker.
        f.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertEquals("completed7", nextReport());
        assertEquals("a\nb\n", f.content);
        assertTrue(ShadowFetcher.reports.isEmpty());
        // The request list proves that /line never reached the server.
        assertFalse(requests.toString(), requests.toString().contains("/line"));
    }

    // Cancelled while it waits on the server, after the download before it ended: it reports nothing and leaves content alone.
    @Test
    public void fetcherCancelMutesARunningDownload() throws Exception {
        CountDownLatch heldArrived = new CountDownLatch(1), releaseHeld = new CountDownLatch(1);
        // Added while the server is running; this longer path takes precedence over "/", and this
        // handler does not record into requests.
        server.createContext("/held", ex -> {
            heldArrived.countDown();
            try { releaseHeld.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            ex.sendResponseHeaders(200, 4);
            try (OutputStream os = ex.getResponseBody()) { os.write("held".getBytes()); }
        });
        HTTP_fetcher f = fetcher();
        f.startDownloading(base + "/slow", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        assertTrue(slowArrived.await(10, TimeUnit.SECONDS));
        f.startDownloading(base + "/held", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        releaseSlow.countDown();
        assertEquals("completed7", nextReport());
        // Waits until /held is at the server, so the cancel lands while that request is in
        // progress.
        assertTrue(heldArrived.await(10, TimeUnit.SECONDS));
        f.cancelDownloading();
        releaseHeld.countDown();
        f.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        // The earlier test shows later downloads run after earlier ones on the same worker, so a
        // report from /held would have been polled here first; a matching /text report and an
        // empty queue show /held sent none.
        assertEquals("completed7", nextReport());
        assertEquals("a\nb\n", f.content);
        assertTrue(ShadowFetcher.reports.isEmpty());
    }

    // Job 15: existence by HEAD, the connection on 200, the body text; null or false for a missing object.
    @Test
    public void urlHelperChecksAndReadsObjects() throws Exception {
        assertTrue(URL_helper.URLObjectExists(base + "/movie"));
        // Confirms that URLObjectExists asked with HEAD rather than GET.
        assertTrue(requests.contains("HEAD 127.0.0.1:" + server.getAddress().getPort() + "/movie"));
        assertFalse(URL_helper.URLObjectExists(base + "/missing"));

        URLConnection c = URL_helper.getURLObject("test", base + "/movie");
        assertEquals(200, ((HttpURLConnection) c).getResponseCode());
        ((HttpURLConnection) c).disconnect();
        assertNull(URL_helper.getURLObject("test", base + "/missing"));

        assertEquals("v1.2", URL_helper.readURLContent("test", base + "/line"));
        assertNull(URL_helper.readURLContent("test", base + "/missing"));
    }

    // A redirect is followed, but only an answer from the requested host counts.
    @Test
    public void urlHelperRefusesARedirectToAnotherHost() {
        int port = server.getAddress().getPort();
        assertTrue(URL_helper.URLObjectExists(base + "/to-127.0.0.1"));
        assertFalse(URL_helper.URLObjectExists(base + "/to-localhost"));
        // The other host did answer 200: only the host check refused it.
        assertTrue(requests.toString(), requests.contains("HEAD localhost:" + port + "/movie"));
    }

    // Job 16: each flag matches only its own active network type.
    @Test
    public void connectionMatchesOnlyTheActiveNetworksFlag() throws Exception {
        int[][] flagAndType = {
                {NetworkConnectivity.CONNECTION_FLAG_BLUETOOTH, ConnectivityManager.TYPE_BLUETOOTH},
                {NetworkConnectivity.CONNECTION_FLAG_ETHERNET, ConnectivityManager.TYPE_ETHERNET},
                {NetworkConnectivity.CONNECTION_FLAG_MOBILE, ConnectivityManager.TYPE_MOBILE},
                {NetworkConnectivity.CONNECTION_FLAG_MOBILE_DUN, ConnectivityManager.TYPE_MOBILE_DUN},
                {NetworkConnectivity.CONNECTION_FLAG_VPN, ConnectivityManager.TYPE_VPN},
                {NetworkConnectivity.CONNECTION_FLAG_WIFI, ConnectivityManager.TYPE_WIFI},
                {NetworkConnectivity.CONNECTION_FLAG_WIMAX, ConnectivityManager.TYPE_WIMAX}};
        // all & ~flag clears only the flag being tested, so the second assertion checks that no
        // other flag matches.
        int all = 0x7f;
        for (int[] ft : flagAndType) {
            setActiveNetwork(ft[1]);
            assertTrue("type " + ft[1], NetworkConnectivity.isConnectionMatching(context, ft[0]));
            assertFalse("type " + ft[1], NetworkConnectivity.isConnectionMatching(context, all & ~ft[0]));
        }
        setActiveNetwork(null);
        // With no active network, even the full mask does not match.
        assertFalse(NetworkConnectivity.isConnectionMatching(context, all));
    }
}
