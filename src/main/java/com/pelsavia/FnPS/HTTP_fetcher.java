/*
 * Downloads one URL at a time on a background thread, either into a string kept in content or into
 * a file at a given path, and tells native code how each run ended by passing c_data back through
 * the three native report methods. Each startDownloading call resets content, future and error,
 * builds a callable holding the URL, connection flags and context, records it as task and submits
 * it to this fetcher's own one-thread pool. The worker first checks the active network against the
 * flags, then reads, writing content and error straight into the fetcher. cancelDownloading marks
 * the current task so that a run still in progress stops reporting.
 */
package com.pelsavia.FnPS;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class HTTP_fetcher {
    private static ExecutorService threadPoolExecutor = Executors.newSingleThreadExecutor();
    private static String TAG = "HTTP_fetcher";

    /**
     * Set only by a string-mode run that finished uncancelled; null while a run is going, after a
     * failure and in file mode.
     */
    public String     content = null;
    /**
     * Future of the latest submitted run; null after a failed start, after cancelDownloading and
     * once that run's call() ends.
     */
    public Future<String>  future = null;
    // The run that future belongs to.
    private HTTP_fetcher_callable task = null;
    /**
     * Empty means no error; otherwise holds the exception text or "No authorized connection" from
     * the failing run or start.
     */
    public String     error = "";
    public ByteBuffer c_data;
    /**
     * One worker thread per fetcher, so runs queue up and execute in submission order.
     */
    private final ExecutorService pool = Executors.newFixedThreadPool(1);
    private Context   theContext;

    public HTTP_fetcher(ByteBuffer theData, Context _context) {
        // duplicate() shares the bytes but has its own position and limit, so later moves of the
        // caller's buffer do not change what is handed back to native code.
        c_data = theData.duplicate();
        theContext = _context;
    }

    public static HTTP_fetcher create(ByteBuffer theData, Context _context) {
        return new HTTP_fetcher(theData, _context);
    }

    /**
     * String mode: the body ends up in content. A malformed URL makes new URL throw, and the error
     * is then reported at once on the calling thread instead of the worker.
     */
    public synchronized void startDownloading(final String Url, int connection_flags) {
        content = null;
        future = null;
        error = "";

        try {
            HTTP_fetcher_callable hfc = new HTTP_fetcher_callable();
            hfc.fetcher = this;
            hfc.url = new URL(Url);
            hfc.flags = connection_flags;
            hfc.theContext = theContext;

            // task is set before submit so call() can tell whether it is still the latest run when
            // it clears future.
            task = hfc;
            // This method holds the fetcher's lock, so a worker that ends at once still waits in
            // call() until future is assigned, and only then clears it.
            future = pool.submit(hfc);
        } catch (Exception e) {
            error = e.toString();
            FnPLog.v("Error", error);
            reportError();
        }
    }

    /**
     * File mode: the body is written to the destination path and content stays null.
     */
    public synchronized void startDownloading(final String Url, String destination, int connection_flags) {
        content = null;
        future = null;
        error = "";
        try {
            FnPLog.d(TAG, Url + " -> " + destination);

            HTTP_fetcher_callable hfc = new HTTP_fetcher_callable();
            hfc.fetcher = this;
            hfc.url = new URL(Url);
            hfc.destination = destination;
            hfc.flags = connection_flags;
            hfc.theContext = theContext;

            task = hfc;
            future = pool.submit(hfc);
        } catch (Exception e) {
            error = e.toString();
            FnPLog.v(TAG, "Error: " + error);
            reportError();
        }
    }

    /**
     * cancel(true) interrupts the worker thread, but the native side gets no report from this
     * call. A blocking read is not interrupted, so a run already under way is marked cancelled
     * and then leaves content, error and the native side alone.
     */
    public synchronized void cancelDownloading() {
        // With no future (never started, already finished or already cancelled) only error is
        // cleared; task is always set whenever future is non-null.
        if (future != null) {
            task.cancelled = true;
            future.cancel(true);
            future = null;
        }
        error = "";
    }

    public void reportDownloadCompleted() {
        nativeHTTPFetcherReportDownloadCompleted(c_data);
    }

    /**
     * Called on the worker thread from call_real, or on the caller's thread when startDownloading
     * fails.
     */
    public void reportError() {
        nativeHTTPFetcherReportError(c_data);
    }

    public void reportNetworkUnavailable() {
        nativeHTTPFetcherReportNetworkUnavailable(c_data);
    }

    private class HTTP_fetcher_callable implements Callable<String> {
        public HTTP_fetcher fetcher = null;
        public URL url;
        public String destination   = null;
        public int flags            = 0;
        public Context theContext   = null;
        /**
         * Written by cancelDownloading on the caller's thread and read by the worker, hence
         * volatile.
         */
        public volatile boolean cancelled = false;

        @Override
        public String call() throws Exception {
            // Stays empty when call_real throws, so a failed run's future yields "" rather than an
            // exception.
            String res = "";
            try {
                res = this.call_real();
            } catch (Exception e) {
                // Errors are already reported by call_real()
            }

            // Clears the shared future from the worker thread, so future can already be null
            // before the caller checks it; a later download's future is left in place.
            synchronized (fetcher) {
                if (fetcher.task == this) fetcher.future = null;
            }
            return res;
        }

        /**
         * Every failing path calls reportError before returning or rethrowing. The native side
         * therefore gets exactly one completion or error report per run, except that a missing
         * network is reported twice in a row and a run cancelled after its start reports nothing.
         */
        public String call_real() throws Exception {
            try {
                FnPLog.d(TAG, "Checking connection with for flags: " + Integer.toString(flags));
                // With flags of 0 no type can match, so such a run always ends here.
                if (!NetworkConnectivity.isConnectionMatching(theContext, flags)) {
                    fetcher.reportNetworkUnavailable();
                    fetcher.error = "No authorized connection";
                    fetcher.reportError();
                    return "";
                }
            } catch (Exception e) {
                // Covers failures inside the connectivity lookup; the exception is rethrown and
                // then swallowed by call().
                fetcher.error = e.toString();
                StackTraceElement[] els = e.getStackTrace();

                FnPLog.v("Error", fetcher.error);
                for (int i = 0; i < els.length; i++) {
                    FnPLog.v("Error", els[i].toString());
                }
                fetcher.reportError();
                throw e;
            }

            if (destination == null) {
                try {
                    String line;

                    InputStream is = this.url.openStream();
                    BufferedReader in = new BufferedReader(new InputStreamReader(is));

                    StringBuilder sb = new StringBuilder();
                    // readLine drops each line ending and one newline is added back, so a body of
                    // "a\r\nb" becomes "a\nb\n" and an empty body gives "".
                    while ((line = in.readLine()) != null) {
                        sb.append(line);
                        sb.append("\n");
                    }
                    in.close();

                    // Cancellation is only noticed after the whole body has been read; the text is
                    // then dropped without any report.
                    if (cancelled) return "";
                    fetcher.content = sb.toString();
                    fetcher.reportDownloadCompleted();
                    return fetcher.content;
                } catch (Exception e) {
                    // A cancelled run's failure is passed up unreported, keeping the native side
                    // silent after a cancel.
                    if (cancelled) throw e;
                    fetcher.error = e.toString();
                    StackTraceElement[] els = e.getStackTrace();

                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < els.length; i++) {
                        FnPLog.v(TAG, "Error: " + els[i].toString());
                    }
                    fetcher.reportError();
                    throw e;
                }
            } else {
                FileOutputStream fos = null;
                try {
                    // The cast makes a non-HTTP URL fail with ClassCastException, which is
                    // reported like any other error.
                    HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                    ucon.setDoInput(true);
                    InputStream is = ucon.getInputStream();
                    BufferedInputStream inStream = new BufferedInputStream(is);

                    // Creates the file or truncates an existing one.
                    fos = new FileOutputStream(destination);
                    BufferedOutputStream bufferOut = new BufferedOutputStream(fos, 1024);
                    byte byteArray[] = new byte[1024];

                    int l = 0;
                    int total = 0;
                    // getContentLength gives -1 when the server sends no length or the length does
                    // not fit in an int.
                    int tsize = ucon.getContentLength();

                    FnPLog.d(TAG, "Content length: " + tsize);

                    // Example with tsize 2500 and full reads: 1024, 1024 and 452 bytes are
                    // written, total reaches 2500, and the next pass stops; because the size check
                    // follows the read, any bytes read past tsize are dropped.
                    while (true) {
                        l = inStream.read(byteArray, 0, 1024);

                        // A negative content length means unknown: read until end of stream.
                        // A cancel ends the transfer.
                        if (l < 0 || cancelled || (tsize >= 0 && total >= tsize))
                            break;

                        bufferOut.write(byteArray, 0, l);
                        total += l;
                    }
                    FnPLog.d(TAG, "Downloaded length: " + total);
                    inStream.close();

                    bufferOut.close();
                    fos.close();

                    // A cancelled transfer leaves a partial file and sends no report.
                    if (!cancelled) fetcher.reportDownloadCompleted();
                } catch (Exception e) {
                    // The partly written file is left in place.
                    if (fos != null) fos.close();
                    if (cancelled) throw e;
                    fetcher.error = e.toString();
                    StackTraceElement[] els = e.getStackTrace();

                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < els.length; i++) {
                        FnPLog.v(TAG, "Error: " + els[i].toString());
                    }
                    fetcher.reportError();
                    throw e;
                }

                // File mode always returns an empty string; the data is only in the file.
                return "";
            }
        }
    }

    /**
     * The boolean results are ignored by the report methods.
     */
    public native boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer theData);
    public native boolean nativeHTTPFetcherReportError(ByteBuffer theData);
    public native boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer theData);
}
