/*
 * Links native code to an FnPDownloadManager. Native code builds the wrapper through create with a
 * ByteBuffer, and each download event goes back to native code with that same buffer. The inner
 * DownloadListener takes the manager's callbacks and forwards them to native methods, except the
 * pre-progress check, which it answers itself from the active network type. The constructor
 * resumes watching a download that is already running. Failures while resuming, starting and
 * cancelling go to native code as internal errors instead of being thrown. deleteDownloadedData
 * removes the downloaded files and the stored revision and parameter fields.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;

/**
 Java manager to coordinate the various steps of the download.
 */

public class FnPDownloadManagerWrapper {
    private DownloadListener downloadListener = null;
    private FnPDownloadManager downloadManager = null;
    /**
     * Passed back as the first argument of each native call; the Java side only passes it along.
     */
    private ByteBuffer c_data = null;
    private Context theContext;

    // Forwards FnPDownloadManagerListener callbacks to native code
    private class DownloadListener implements FnPDownloadManager.FnPDownloadManagerListener {
        private FnPDownloadManagerWrapper theWrapper = null;

        DownloadListener(FnPDownloadManagerWrapper wrapper) {
            this.theWrapper = wrapper;
        }

        public void onReportError(FnPDownloadManager manager, int errorCode, String newText) {
            // The manager argument is dropped; native code gets the buffer, the error code and the
            // text.
            theWrapper.nativeOnReportError(theWrapper.c_data, errorCode, newText);
        }
        public boolean onPreDownloadProgress(FnPDownloadManager manager) {
            ConnectivityManager cm = (ConnectivityManager) theWrapper.theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when nothing is connected, and that case gives
            // false below.
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // Only proceed while connected over wifi
            return activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;
        }
        public void onDownloadCompleted(FnPDownloadManager manager, SharedPreferences.Editor spe, int downloadRevision, String parameters) {
            // The editor, revision and parameters are not passed on; native code gets only the
            // buffer.
            theWrapper.nativeOnDownloadCompleted(theWrapper.c_data);
        }
        public void onUpdateDownloadProgress(FnPDownloadManager manager, FnPDownloadManager.DownloadInfo state) {
            theWrapper.nativeOnUpdateDownloadProgress(theWrapper.c_data, state);
        }
        public void createNotificationForCompletedDownload(FnPDownloadManager manager) {
            theWrapper.nativeCreateNotificationForCompletedDownload(theWrapper.c_data);
        }
        public boolean shouldDelayDownloadCheck(FnPDownloadManager manager) {
            // Native code decides whether the download check waits, and its answer goes straight
            // back to the manager.
            return theWrapper.nativeShouldDelayDownloadCheck(theWrapper.c_data);
        }
    }

    public FnPDownloadManagerWrapper(ByteBuffer data, String managerID, Context context, String targetFolder, String configuration) {
        // c_data is set before anything else because the constructor itself may report an error to
        // native code below.
        this.c_data = data;
        this.downloadListener = new DownloadListener(this);
        this.theContext = context;
        // The manager gets the file targetFolder plus "/x"; for example "/data/dl" becomes
        // "/data/dl/x".
        this.downloadManager = new FnPDownloadManager(managerID, context, this.downloadListener,
                new File(targetFolder + "/x"), configuration);
        // If a download is already running, the manager is told to watch it again. A failure is
        // reported as an internal error, and construction still completes.
        if (this.isDownloading()) {
            try {
                this.downloadManager.watchAfterDownload();
            } catch (Exception e) {
                FnPLog.v("DMW", "Exception: " + e.toString());
                nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, e.toString());
            }            
        }
    }

    public static FnPDownloadManagerWrapper create(ByteBuffer data, String managerID, Context context, String targetFolder, String configuration) {
        // Static entry point that only calls the constructor.
        return new FnPDownloadManagerWrapper(data, managerID, context, targetFolder, configuration);
    }

    public boolean isDownloading() {
        return downloadManager.isDownloading();
    }

    public void startMovieDownload(String[] movieDownloadURLs) {
        try {
            Uri[] movieDownloadURIs = new Uri[movieDownloadURLs.length];
            int s = movieDownloadURLs.length;
            for (int i = 0; i < s; ++i) {
                // Each string is parsed with Uri.parse, and the whole array goes to the manager
                // with 0 and an empty string as the other arguments.
                movieDownloadURIs[i] = Uri.parse(movieDownloadURLs[i]);
            }

            downloadManager.startMovieDownload(movieDownloadURIs, 0, "");
        } catch (Exception e) {
            FnPLog.v("DMW", "Exception: " + e.toString());
            // Any exception while parsing or starting is reported to native code as an internal
            // error with its text, and is not thrown to the caller.
            nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, e.toString());
        }
    }

    public void cancelMovieDownload() {
        try {
            // A failure here is reported to native code the same way as in startMovieDownload.
            downloadManager.cancelMovieDownload();
        } catch (Exception e) {
            FnPLog.v("DMW", "Exception: " + e.toString());
            nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, e.toString());
        }
    }

    public void deleteDownloadedData() {
        // File deletion runs outside the try, so its exceptions reach the caller. Only the
        // preference cleanup below is guarded, and its failures are ignored.
        downloadManager.deleteDownloadedFiles();

        try {
            // The preference file name and the field keys come from the manager, so they match
            // what it wrote.
            SharedPreferences sp = theContext.getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            // Reset the download state
            spe.remove(downloadManager.createDownloadField("downloadrevision"));
            spe.remove(downloadManager.createDownloadField("downloadparameters"));
            // commit writes the removals synchronously before it returns.
            spe.commit();
        } catch (Exception e) {
        }
    }

    /**
     * Each native entry point receives the c_data buffer first.
     */
    private native void nativeOnDownloadCompleted(ByteBuffer data);
    private native void nativeOnUpdateDownloadProgress(ByteBuffer data, FnPDownloadManager.DownloadInfo state);
    private native void nativeCreateNotificationForCompletedDownload(ByteBuffer data);
    private native boolean nativeShouldDelayDownloadCheck(ByteBuffer data);
    private native void nativeOnReportError(ByteBuffer data, int errorCode, String newText);
}
