/*
 * Runs a batch of Android DownloadManager downloads for one manager ID. Each enqueued download ID,
 * a start timestamp, the revision and the parameters are kept in a SharedPreferences file named
 * after that ID. A private worker thread runs its own Looper, and its Handler carries the progress
 * polling, the emulation ticks, the delayed completion checks and the notification cycling.
 * startMovieDownload enqueues the requests and starts polling, or runs a timed emulation when a
 * marker file asks for one. ACTION_DOWNLOAD_COMPLETE broadcasts lead through
 * receiveDownloadIsCompleted to onDownloadCompleted, which decides whether the whole set is
 * finished, reports errors, clears the stored IDs and passes revision and parameters to the
 * listener. Stored IDs are read by counting up from index 0 until a key is missing, so indexes
 * must stay contiguous.
 */
package com.pelsavia.FnPS;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The object is itself a receiver for download-complete broadcasts. It uses that role only to ask
 * the listener for a completion notification when the broadcast names the download stored at index
 * 0.
 */
public class FnPDownloadManager extends BroadcastReceiver
{
    /**
     * Base name of the preferences file. getDownloadStateSharedPrefs appends "_" and the manager
     * ID, so each manager keeps its own keys.
     */
    public static final String DOWNLOAD_STATE_SHARED_PREFS = "Download_state_preferences";

    /**
     * NotificationRunnable alternates between this ID and the next one, 10000 and 10001.
     */
    public static final int NOTIFICATION_FIRST_INDEX = 10000;

    /**
     * Set after the downloads are enqueued. cleanDownloads and onHeadsetRemoved stop it and drop
     * the reference.
     */
    private NotificationRunnable theNotificationRunnable;
    /**
     * Set by startMovieDownload, reloaded from preferences in onDownloadCompleted, and handed to
     * the listener on completion.
     */
    private int theRevision;
    private String theParameters;
    /**
     * Second receiver for the same action. Instead of matching IDs, it schedules the full
     * completion check on the worker Handler.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver () {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {
                FnPLog.v(mTag, "Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");
                // Posting to the worker Handler moves onDownloadCompleted off the thread that
                // delivers the broadcast, and lets the listener postpone it.
                receiveDownloadIsCompleted();          
            }
        }
    };

    private Context theContext;
    private String  theManagerID;

    /**
     * Placeholder until the constructor replaces it with the caller's tag plus "/DM".
     */
    private String mTag = FnPDownloadManager.class.getSimpleName();
    private FnPDownloadManagerListener theListener;

    /**
     * Callbacks from the manager, all called with the manager itself.
     */
    public static interface FnPDownloadManagerListener {
        public void onReportError(FnPDownloadManager downloader, int errorCode, String errorString);
        /**
         * The editor passed here is committed right after the call returns, so the listener's
         * writes land in the same commit as the removal of the revision and parameters keys.
         */
        public void  onDownloadCompleted(FnPDownloadManager downloader, SharedPreferences.Editor spe, int revision, String parameters);
        public void  createNotificationForCompletedDownload(FnPDownloadManager downloader);
        /**
         * Returning true makes receiveDownloadIsCompleted try again one second later instead of
         * checking the downloads.
         */
        public boolean shouldDelayDownloadCheck(FnPDownloadManager downloader);

        // Download progress
        public boolean onPreDownloadProgress(FnPDownloadManager downloader);
        /**
         * Called from updateDownloadProgress only while info.downloading is true. It is also
         * called on every emulation tick, including the last one, where downloading is false.
         */
        public void onUpdateDownloadProgress(FnPDownloadManager downloader, FnPDownloadManager.DownloadInfo info);
    }

    /**
     * Progress for the whole set. The byte fields are sums of the per-download counters that
     * DownloadManager reports.
     */
    public static class DownloadInfo {
        public boolean downloading = false;
        public boolean downloadError = false;
        public long    bytesToDownload = 0;
        public long    downloadedBytes = 0;
    };

    // Path
    private Uri[]      downloadedFiles = new Uri[0];
    /**
     * Downloads are written into, and deleted from, the parent of this folder, not the folder
     * itself.
     */
    private File       mDownloadFolder = null;
    /**
     * Holds the last text passed to setGenericErrorText; empty until an error is reported.
     */
    private String     genericErrorText = "";

    // Thread
    private MyThread mThread = null;
    /**
     * Bound to the worker thread's Looper. Every delayed runnable goes through it, so restart can
     * drop them all with removeCallbacksAndMessages.
     */
    private Handler  mHandler = null;

    /**
     * The worker thread must have created its Handler before anything is posted, so the
     * constructor waits for it first. Only then does it register the receivers, and restart at the
     * end clears the Handler queue and the in-memory URI list.
     */
    public FnPDownloadManager(String managerID, Context context, FnPDownloadManagerListener listener, File destinationFolder, String TAG)
    {
        // Create thread  
        mThread = new MyThread();
        // MyThread.run locks on this reference while it creates the Handler, so it must be set
        // before start.
        mThread.theDownloader = this;
        mThread.start();

        // Wait for the end of thread creation
        boolean runFlag = true;      
        // Loops until the worker publishes its Handler. Reading it inside synchronized(this) pairs
        // with the worker's synchronized block on the same object, which makes the assignment
        // visible here.
        while (runFlag) {
            synchronized (this) {
                if (mThread.mHandler != null) {
                    runFlag = false;      
                }
            }
        }
        // Drops the back reference once the Handler has been obtained; the thread keeps running
        // its Looper.
        mThread.theDownloader = null;
        mHandler = mThread.mHandler;  

        theManagerID                = managerID; 
        theContext                  = context; 
        theListener                 = listener; 
        mTag                        = TAG + "/DM"; 

        // Register to the notification 
        IntentFilter filter = new IntentFilter();
        // Neither receiver filters by download ID, so each handler does its own ID or state check.
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // This one first: its check of the first download's ID must run before the inner
        // receiver's re-check clears the stored IDs on the worker thread.
        this.theContext.registerReceiver(this, filter);
        this.theContext.registerReceiver(receiver, filter);

        mDownloadFolder             = destinationFolder;
        // restart clears only Handler messages and the URI list. IDs stored by an earlier run stay
        // in preferences and are picked up by later checks.
        restart();
    }

    /**
     * Undoes both receiver registrations and quits the worker Looper. Once the Looper has quit,
     * runnables posted to mHandler no longer run.
     */
    public void deinitialize()
    {
        // Unregister notification
        this.theContext.unregisterReceiver(receiver);
        this.theContext.unregisterReceiver(this);
        mHandler.getLooper().quit();
    }

    public String getManagerID()
    {
        return theManagerID;
    }

    /**
     * Returns true when the marker file holds a number that differs from the one stored under
     * "download_emulation" by the last emulated completion. For example, file 3 with stored 2
     * gives true, and file 3 with stored 3 gives false. A missing or unparsable file gives -1, and
     * so false.
     */
    public boolean emulateDownload()
    {      
        boolean value = false;

        int downloadValue = getEmulateDownloadNumber();
        if (downloadValue != -1 ) {
            SharedPreferences sp = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            if (sp.contains("download_emulation") == false) {
                value = true;
            } else {
                long id = sp.getLong("download_emulation", (long) downloadValue - 1);
                if (downloadValue != id) {
                    // We want to emulate another download
                    value = true;
                } else {
                    value = false;
                }
            }
        }

        return value;
    }

    /**
     * Returns the first line of a fixed file parsed as an int, or -1. An empty file makes readLine
     * return null, and parseInt then throws NumberFormatException, which is caught like an
     * unreadable file.
     */
    public int getEmulateDownloadNumber()
    {
        int value = -1;

        String path = "/mnt/sdcard/fnp_emulate_download.txt";
        File f = new File(path);
        if (f.exists() && !f.isDirectory()) { 
            try {    
                FileReader fileReader = new FileReader(f);
                BufferedReader bufferedReader = new BufferedReader(fileReader);
                StringBuffer stringBuffer = new StringBuffer();
                String emulate = bufferedReader.readLine();
                fileReader.close();
                value = Integer.parseInt(emulate);
            } catch (IOException e) { 
            } catch (NumberFormatException e) { 
            }
        }

        return value;
    }

    private void explainException(Exception e)
    {
        FnPLog.e(mTag, "Exception: " +  e.getMessage());
        e.printStackTrace();
    }

    /**
     * cleanDownloads runs before the file deletion, so DownloadManager entries are cancelled
     * before their folder is emptied. restart then drops all pending Handler work.
     */
    public void reset() 
    {      
        FnPLog.d(mTag, "reset()");
        cleanDownloads(); 
        deleteDownloadedFiles();
        restart();                
    }

    /**
     * Logs the caller's stack trace for tracing. It then removes every pending runnable from the
     * worker Handler (polling, emulation ticks, completion checks, notification cycling) and
     * empties downloadedFiles. Stored preferences are not touched.
     */
    public void restart() 
    {      
        FnPLog.d(mTag, "restart()");

        // Built only to capture the current call stack; it is never thrown.
        Exception ex = new Exception();
        ex.fillInStackTrace();
        StackTraceElement[] stack = ex.getStackTrace();
        for (int i = 0; i < stack.length; ++i) {
            FnPLog.v(mTag, "restart " + stack[i].toString());
        }

        mHandler.removeCallbacksAndMessages(null);
        downloadedFiles = new Uri[0];
    }

    /**
     * Walks the stored indexes from 0 up to the first gap, removing every download that has not
     * succeeded. All ID keys and the timestamp are dropped in one commit. The revision and
     * parameters keys are left for onDownloadCompleted to read.
     */
    private synchronized void  cleanDownloads() {
        FnPLog.d(mTag, "cleanDownloads");

        SharedPreferences sp              = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe      = sp.edit();
        int                    idx        = 0;
        long                   id         = 0;
        DownloadManager        dm         = null;   
        DownloadManager.Query  dmq        = null;
        Cursor                 c          = null;

        // The loop reads from sp while the removals sit in the editor until commit, so they don't
        // end the loop early.
        while (sp.contains(createDownloadID(idx))==true) {
            id  = sp.getLong(createDownloadID(idx), 0);

            try {
                dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
                dmq = new DownloadManager.Query();
                dmq.setFilterById(id);
                c   = dm.query(dmq);
                if(c!=null) {
                    FnPLog.d(mTag, "cleanDownloads: Found the download entry");
                    try {
                        if (c.moveToFirst()) {
                            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                            // Successful entries stay in DownloadManager so their files are kept.
                            // remove cancels the others and deletes any partial file.
                            switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // Still keep the previous downloaded URI
                                break;
                            default:
                                // Delete the download reference
                                dm.remove(id);
                            }
                        } else {
                            FnPLog.d(mTag, "cleanDownloads: Unable to move to first");
                        }
                    } catch (Exception e) {
                        explainException(e);          
                    }
                    c.close();
                }
            } catch (Exception e) 
            {
                explainException(e);          
            }

            // Clear the download preferences
            spe.remove(createDownloadID(idx));
            idx++;
        }

        // Without the timestamp, isDownloading and startMovieDownload no longer treat the set as
        // recent.
        spe.remove(createDownloadField("downloadstamp"));
        // commit is synchronous, so callers that read preferences right after this see the cleared
        // keys.
        spe.commit();

        // And cancel the notification
        cancelNotification(theContext);
        // stopNotifications only stops reposting. The runnable keeps rescheduling itself on
        // mHandler until the Handler queue is cleared.
        if (theNotificationRunnable != null) {
            theNotificationRunnable.stopNotifications();
            theNotificationRunnable = null;
        }
    }

    /**
     * Stores the text and forwards code and text to the listener when one is set.
     */
    public void setGenericErrorText(int errorCode, String error)
    {
        genericErrorText    = error;

        if (theListener != null) {
            theListener.onReportError(this, errorCode, error);
        }
    }

    public String getGenericErrorText()
    {
        return genericErrorText;
    }

    /**
     * Gives callers an editor on the same per-manager preferences file. closeEditor commits it
     * synchronously.
     */
    public SharedPreferences.Editor openEditor()
    {
        SharedPreferences sp         = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
        SharedPreferences.Editor spe = sp.edit();

        return spe;
    }

    public void closeEditor(SharedPreferences.Editor spe)
    {
        spe.commit();
    }

    /**
     * Returns true when the set is finished: every stored download succeeded (at least one), or
     * any is failed, missing or throws, so true also covers errors. It shares this object's
     * monitor with cleanDownloads and handleDownloadError, which it calls; the lock is reentrant.
     * For example, three IDs with two successful and one running give 2 < 3 and no error, so it
     * returns false and leaves everything stored.
     */
    public synchronized boolean onDownloadCompleted() {
        FnPLog.d(mTag, "onDownloadCompleted");

        int                    idx        = 0;
        long                   id         = 0;
        DownloadManager        dm         = null;   
        DownloadManager.Query  dmq        = null;
        Cursor                 c          = null;
        boolean                hasDownloadError = false;

        int                    completedDownloads = 0;

        SharedPreferences sp              = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        while (sp.contains(createDownloadID(idx))==true) {

            id  = sp.getLong(createDownloadID(idx), 0);
            // Incremented right after the read, so after the loop idx equals the number of stored
            // IDs.
            idx++;

            FnPLog.d(mTag, "onDownloadCompleted: Retrieving download id:"+id);

            dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
            dmq = new DownloadManager.Query();
            dmq.setFilterById(id);
            c   = dm.query(dmq);
            // A null cursor counts as neither a success nor an error for this ID.
            if(c!=null) {
                FnPLog.d(mTag, "onDownloadCompleted: Found the download entry");
                try {
                    if (c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        switch (status) {
                        case DownloadManager.STATUS_SUCCESSFUL:
                            FnPLog.d(mTag,  "onDownloadCompleted: "+ c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) + " completed");
                            completedDownloads++;
                            break;
                        case DownloadManager.STATUS_PAUSED :
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_FAILED:
                            FnPLog.d(mTag, "onDownloadCompleted: "+c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI)) + " failed");
                            hasDownloadError = true;
                        }
                    } else {
                        FnPLog.d(mTag, "onDownloadCompleted: Unable to move to first");
                        hasDownloadError = true;
                    }
                } catch (Exception e) 
                {      
                    hasDownloadError = true;
                    explainException(e);          
                }             
                c.close();
            }
        }

        FnPLog.d(mTag,  "onDownloadCompleted: Found "+idx+" downloads");
        FnPLog.d(mTag,  "onDownloadCompleted: completedDownloads: "+completedDownloads);
        boolean downloadSucceeded = false;
        // For example, three IDs all successful give 3 >= 3, so the set is done. One failed entry
        // makes it done no matter how many others are still running.
        if (((completedDownloads!=0 && completedDownloads>=idx) || (hasDownloadError==true))) {
            // Everything has completed
            downloadSucceeded = true;

            if (hasDownloadError) {
                // handleDownloadError queries the entries again and its result replaces the flag.
                // If the re-check finds no failed or missing entry, the success branch below runs.
                hasDownloadError = handleDownloadError();
                FnPLog.d(mTag, "onDownloadCompleted: hasDownloadError");
            }

            // Runs before both branches, so the listener and restart both see preferences without
            // the IDs and timestamp. The revision and parameters keys are still present and are
            // read next.
            cleanDownloads();
            if (hasDownloadError) {
                deleteDownloadedFiles();
                restart();
            } else {
                SharedPreferences.Editor spe = sp.edit();

                // startMovieDownload stores the revision with putLong; it is narrowed back to int
                // here.
                theRevision   = (int) sp.getLong("_downloadrevision", 0);
                theParameters = sp.getString("_downloadparameters", "");

                spe.remove("_downloadrevision");
                spe.remove("_downloadparameters");

                // The listener writes into spe before the commit that also removes the two keys.
                theListener.onDownloadCompleted(this, spe, theRevision, theParameters);
                spe.commit();
            }
        }

        return downloadSucceeded;
    }

    /**
     * Deletes every direct child of the destination folder's parent, the same folder
     * startMovieDownload writes to. File.delete fails on non-empty subfolders, so those stay. Any
     * exception is swallowed, including iterating a null listFiles result when the path is not a
     * directory.
     */
    public void deleteDownloadedFiles()
    {
        FnPLog.d(mTag, "deleteDownloadedFiles");

        File folder = mDownloadFolder;

        File fileToBeDeleted = new File(folder.getParent()+File.separator);

        FnPLog.d(mTag, "deleteDownloadedFiles(): deleting folder " + fileToBeDeleted.getAbsolutePath());
        try {
            // Delete the downloads
            for (File file : fileToBeDeleted.listFiles()) {
                FnPLog.d(mTag, "deleteDownloadedFiles():\tdeleting " + file.getAbsolutePath());
                file.delete();
            }

            SharedPreferences sp         = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            SharedPreferences.Editor spe = sp.edit();
            spe.commit();
        } catch (Exception e) {      
        }
    }

    /**
     * Returns true if any stored entry has failed, has no row, or throws while being read. Each
     * failed row calls setGenericErrorText with a code mapped from COLUMN_REASON, so the listener
     * may get one report per failed ID. For example, ERROR_INSUFFICIENT_SPACE is reported as
     * decErrorInsufficientSpace.
     */
    public synchronized boolean handleDownloadError() {
        FnPLog.d(mTag, "handleDownloadError");

        int                    idx        = 0;
        long                   id         = 0;
        DownloadManager        dm         = null;   
        DownloadManager.Query  dmq        = null;
        Cursor                 c          = null;      
        boolean                foundError = false;

        SharedPreferences sp              = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        while (sp.contains(createDownloadID(idx))==true) {

            id  = sp.getLong(createDownloadID(idx), 0);
            idx++;

            FnPLog.d(mTag, "handleDownloadError: Retrieving download id:"+id);

            dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
            dmq = new DownloadManager.Query();
            dmq.setFilterById(id);
            c   = dm.query(dmq);
            if(c!=null) {
                FnPLog.d(mTag, "handleDownloadError: Found the download entry");

                // decUnknown is kept for ERROR_UNKNOWN and for any reason not listed. errorText
                // stays empty for every failed row.
                int                errorCode = FnPDownloaderError.decUnknown;
                int                status;
                int                errorReason;
                String             errorText = "";

                try {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        status = c.getInt(columnIndex);

                        switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            FnPLog.d(mTag, "handleDownloadError: Download failed");
                            errorReason    = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            switch (errorReason) {
                            case DownloadManager.ERROR_CANNOT_RESUME            : errorCode = FnPDownloaderError.decErrorCannotResume;         break;
                            case DownloadManager.ERROR_DEVICE_NOT_FOUND         : errorCode = FnPDownloaderError.decErrorDeviceNotFound;       break;
                            case DownloadManager.ERROR_FILE_ALREADY_EXISTS      : errorCode = FnPDownloaderError.decErrorFileAlreadyExists;    break;
                            case DownloadManager.ERROR_FILE_ERROR               : errorCode = FnPDownloaderError.decErrorFileError;            break;
                            case DownloadManager.ERROR_HTTP_DATA_ERROR          : errorCode = FnPDownloaderError.decErrorHttpDataError;        break;
                            case DownloadManager.ERROR_INSUFFICIENT_SPACE       : errorCode = FnPDownloaderError.decErrorInsufficientSpace;    break;
                            case DownloadManager.ERROR_TOO_MANY_REDIRECTS       : errorCode = FnPDownloaderError.decErrorTooManyRedirects;     break;
                            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE      : errorCode = FnPDownloaderError.decErrorUnhandledHttpCode;    break;

                            case DownloadManager.ERROR_UNKNOWN:
                                break;

                            default:
                                FnPLog.v(mTag, "Unsupported error");
                            }              

                            foundError = true;
                            setGenericErrorText(errorCode, errorText);
                            break;

                        case DownloadManager.STATUS_PAUSED :
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                        }
                    } else {
                        // A missing row reports the fixed "download_error_unknown" text, unlike
                        // failed rows, which report empty text.
                        foundError = true;
                        setGenericErrorText(FnPDownloaderError.decUnknown, "download_error_unknown");       
                    }
                } catch (Exception e) {      
                    foundError = true;
                    explainException(e);          
                }             
                c.close();
            }
        }

        return foundError;
    }

    /**
     * Returns true only while there is at least one recent stored ID, none has failed or is
     * missing, and not all have succeeded. It also acts on the result. When every entry has
     * succeeded it runs onDownloadCompleted, and whenever the result is false it clears the stored
     * set and restarts. For example, two IDs with one running and one successful give true; with
     * both successful it completes and returns false.
     */
    public boolean isDownloading()
    {
        FnPLog.d(mTag, "isDownloading");

        boolean                alive      = true;
        int                    idx        = 0;
        long                   id         = 0;
        DownloadManager        dm         = null;
        DownloadManager.Query  dmq        = null;
        Cursor                 c          = null;

        int                    completedDownloads = 0;

        SharedPreferences sp = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        // The timestamp is checked on every pass. A missing stamp, or one 12 hours or more away in
        // either direction, ends the loop at index 0, and the result is false.
        while (sp.contains(createDownloadID(idx))==true && 
            (sp.contains(createDownloadField("downloadstamp")) == true) &&
            (Math.abs(sp.getLong(createDownloadField("downloadstamp"), 0) - System.currentTimeMillis()) < (60 * 60 * 12 * 1000))) {
            // The download stamp is validated only if the download was started less than 12 hours ago

            id  = sp.getLong(createDownloadID(idx), 0);

            FnPLog.v(mTag, "Retrieving download #" + idx +" id (" + createDownloadID(idx) +"):" + id);

            dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
            dmq = new DownloadManager.Query();
            dmq.setFilterById(id);
            c   = dm.query(dmq);
            if(c!=null) {
                FnPLog.v(mTag, "Found the download entry");
                try {
                    if (c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        FnPLog.v(mTag, "Download column index: " + columnIndex);
                        int status = c.getInt(columnIndex);
                        FnPLog.v(mTag, "Download status: " + status);
                        switch (status) {
                        case DownloadManager.STATUS_FAILED:
                            alive      = false;
                            break;
                        case DownloadManager.STATUS_PAUSED :
                            break;
                        case DownloadManager.STATUS_PENDING:
                            break;
                        case DownloadManager.STATUS_RUNNING:
                            break;
                        case DownloadManager.STATUS_SUCCESSFUL:
                            completedDownloads++;
                        }
                    } else {
                        FnPLog.v(mTag, "No element in the query");
                        alive      = false;
                    }
                } catch (android.database.CursorIndexOutOfBoundsException cibe) {
                    FnPLog.v(mTag, "the DM deleted the entry while we weren't running so it must have succeeded");
                    explainException(cibe);
                }
                c.close();
            }
            idx++;
        }

        // alive survives only if the loop saw at least one ID and none was failed or missing.
        if (alive && idx != 0) {
            alive = true;
        } else {
            alive = false;   
        }

        // Equality with alive true means every stored ID succeeded; alive already guarantees idx
        // is greater than 0.
        if (completedDownloads == idx && alive == true) {
            // Everything has completed
            onDownloadCompleted();
            alive = false;   
        }

        FnPLog.d(mTag, "isDownloading: "+(alive==true?"true":"false"));

        if (alive==false) {
            // After this, the stored IDs are gone, so a later call returns false without querying.
            cleanDownloads();
            restart();
        }

        return alive;
    }

    /**
     * Returns an empty DownloadInfo without querying when onPreDownloadProgress returns false.
     * Otherwise it sums the counters of every stored ID; the first failed or missing entry ends
     * the loop with downloadError set. For example, entries at 40 of 100 and 10 of 50 bytes give
     * 50 of 150. DownloadManager reports total size as -1 until a download starts, and that -1 is
     * added into the sum.
     */
    public DownloadInfo updateDownloadProgress() {
        FnPLog.d(mTag, "updateDownloadProgress()");

        DownloadInfo           info    = new DownloadInfo();

        if (theListener.onPreDownloadProgress(this) == false) {
            return info;
        } 

        int                    idx    = 0;
        long                   id     = 0;
        DownloadManager        dm     = null;
        DownloadManager.Query  dmq    = null;
        Cursor                 c      = null;

        SharedPreferences sp = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        while(sp.contains(createDownloadID(idx))==true) {

            id  = sp.getLong(createDownloadID(idx), 0);
            idx++;

            info.downloading = true; 

            dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
            dmq = new DownloadManager.Query();
            dmq.setFilterById(id);
            c   = dm.query(dmq);
            if(c!=null) {
                try {
                    if (c.moveToFirst()) {
                        FnPLog.d(mTag, "updateDownloadProgress: "+ createDownloadID(idx) + " "+c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                        if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_FAILED) {
                            FnPLog.v(mTag, "Failure");
                            info.downloading = false;
                            info.downloadError = true;
                            // Closed here because the break skips the close that follows the try.
                            c.close();
                            break;
                        }

                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                        long bytes_downloaded = (c.getLong(columnIndex));

                        columnIndex = (c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long bytes_to_download = (c.getLong(columnIndex));

                        info.downloadedBytes							+= bytes_downloaded;
                        info.bytesToDownload							+= bytes_to_download;
                    } else {
                        FnPLog.v(mTag, "No element in the query");
                        info.downloading = false;
                        info.downloadError = true;
                        c.close();
                        break;
                    }
                } catch (android.database.CursorIndexOutOfBoundsException cibe) {
                    FnPLog.v(mTag, "the DM deleted the entry while we weren't running so it must have succeeded");
                    explainException(cibe);
                }

                c.close();
            }
        }

        // The listener gets progress only when at least one ID was seen and no failure ended the
        // loop.
        if (info.downloading) {
            theListener.onUpdateDownloadProgress(this, info);
        }

        return info;
    }

    /**
     * Polls updateDownloadProgress on the worker thread, first at once and then every 1000 ms
     * while downloading stays true. When polling stops on an error, handleDownloadError reports it
     * but stored IDs are not cleared. When it stops without an error, completion is left to the
     * broadcast path.
     */
    public void watchAfterDownload()
    {
        FnPLog.d(mTag, "watchAfterDownload");
        final long TIME_BEFORE_CHECKING = 1000;

        // Create UI thread runnable
        final long startTime = System.currentTimeMillis();
        Runnable timerRunnable = new Runnable() {
            public void run() {
                long mills = System.currentTimeMillis() - startTime;
                int millis = (int) mills; 
                int second = millis / 1000;
                int minute = second / 60;
                second = second % 60;

                DownloadInfo downloadInfo = updateDownloadProgress();

                if (downloadInfo.downloading == true) {
                    mHandler.postDelayed(this, TIME_BEFORE_CHECKING);
                } else {
                    if (downloadInfo.downloadError == true) {
                        handleDownloadError();
                    }
                }
            } 
        };
        mHandler.postDelayed(timerRunnable, 0);
    }

    // Start the download if it hasn't been done before.
    public void startMovieDownload(Uri[] downloads, int revision, String parameters)
    {
        // A null array returns at once. The emulation case runs a timed fake and returns. A recent
        // stored set with any pending, running or paused entry returns without enqueueing.
        // Otherwise old keys are cleared and each URI is enqueued for Wi-Fi only, storing its ID
        // and the timestamp by index. The method then posts the notification cycle, saves revision
        // and parameters, and starts polling.
        FnPLog.d(mTag, "startMovieDownload");

        // Set the parameters as global and start the download
        if (downloads == null) {
            FnPLog.d(mTag, "Error: downloads == null");
            return;
        }

        // Set before the emulation branch, so an emulated completion passes these same values to
        // the listener.
        theRevision   = revision;
        theParameters = parameters;

        FnPLog.d(mTag, "startMovieDownload: asking for "+downloads.length+" elements");

        boolean shouldStart = true;

        // Emulation reports elapsed milliseconds against a total of 100000, one tick per second,
        // and finishes after 100 s. For example, at 25000 ms it reports 25000 of 100000. No
        // DownloadManager request or stored ID is involved.
        if (emulateDownload()) {
            final long startTime = System.currentTimeMillis();
            final FnPDownloadManager manager = this;
            Runnable timerRunnable = new Runnable() {
                public void run() {
                    FnPLog.v(mTag, "Emulating download");
                    long mills = System.currentTimeMillis() - startTime;

                    DownloadInfo downloadInfo = new DownloadInfo(); 
                    theListener.onPreDownloadProgress(manager);
                    // Becomes false once 100000 ms have passed, which makes this the last tick.
                    downloadInfo.downloading        = mills < (100 * 1000);
                    downloadInfo.downloadedBytes    = mills;
                    downloadInfo.bytesToDownload    = 100 * 1000;

                    theListener.onUpdateDownloadProgress(manager, downloadInfo);
                    if (downloadInfo.downloading == false) {
                        SharedPreferences sp = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
                        SharedPreferences.Editor spe = sp.edit();

                        // Stores the file's number so that emulateDownload returns false until the
                        // file holds a different number. The write goes into the same editor the
                        // listener receives, and is committed after it.
                        spe.putLong("download_emulation", getEmulateDownloadNumber());
                        theListener.onDownloadCompleted(manager, spe, theRevision, theParameters);

                        spe.commit();
                    } else {
                        mHandler.postDelayed(this, 1000);
                    }
                }
            }; 
            mHandler.postDelayed(timerRunnable, 0);

            return;
        }

        FnPLog.v(mTag, "Starting downloading");

        SharedPreferences sp = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        // A previous request counts only if index 0 exists and its stamp is under 12 hours old.
        // Otherwise the old keys are removed below before new downloads are enqueued.
        boolean downloadCheckInProgress = sp.contains(createDownloadID(0)) && 
                (sp.contains(createDownloadField("downloadstamp")) == true) && 
                (Math.abs(sp.getLong(createDownloadField("downloadstamp"), 0) - System.currentTimeMillis()) < (60 * 60 * 12 * 1000));
        // The download stamp is validated only if the download was started less than 12 hours ago

        if (downloadCheckInProgress) {
            // Check the state of the download to prevent the user of repeating the
            // downloads.
            FnPLog.d(mTag, "A download is ongoing...");

            int                    idx        = 0;
            long                   id         = 0;
            DownloadManager        dm         = null;   
            DownloadManager.Query  dmq        = null;
            Cursor                 c          = null;

            // Any pending, running or paused entry stops the loop with shouldStart false. Entries
            // that are failed, successful or missing leave it true, and a null cursor leaves it as
            // it was. For example, index 0 successful and index 1 running means no new request.
            while (downloadCheckInProgress==true && sp.contains(createDownloadID(idx))==true) {

                id  = sp.getLong(createDownloadID(idx), 0);
                idx++;

                dm  = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);
                dmq = new DownloadManager.Query();
                dmq.setFilterById(id);
                c   = dm.query(dmq);
                if(c!=null) {
                    try {
                        if (c.moveToFirst()) {
                            if (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_FAILED || 
                                c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))==DownloadManager.STATUS_SUCCESSFUL) {
                                FnPLog.v(mTag, "Failure");
                                shouldStart = true;
                            } else {
                                FnPLog.v(mTag, "Sounds alright" + c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)));
                                shouldStart = false;
                                c.close();
                                break;
                            }
                        } else {
                            FnPLog.v(mTag, "No element in the query");
                            shouldStart = true;
                        }
                    } catch (android.database.CursorIndexOutOfBoundsException cibe) {
                        shouldStart = true;
                        explainException(cibe);
                    }
                    c.close();
                }
            }

            FnPLog.d(mTag, "shouldStart: "+ (shouldStart?"Yes":"No"));

            if (!shouldStart) {
                FnPLog.v(mTag, "Already downloading");
                return;
            }

            // Something wrong happened with the other download, reset the state of the download
            restart();
        }

        if (shouldStart) {
            // Keys of a failed or stale earlier set are removed, so none beyond the new count
            // joins the new set's checks.
            if (sp.contains(createDownloadID(0))) {
                cleanDownloads();
            }

            // Try to download
            FnPLog.v(mTag, "Getting the download manager");
            DownloadManager dm = (DownloadManager) theContext.getSystemService(theContext.DOWNLOAD_SERVICE);

            // Start the downloads
            downloadedFiles = downloads;
            // The app must define this string. getIdentifier yields 0 for an unknown name, and
            // getText then throws before any request is enqueued.
            int     resourceID = theContext.getResources().getIdentifier("@string/downloading_notification", null, theContext.getPackageName()); 
            CharSequence  descriptionString = theContext.getResources().getText(resourceID); 
            FnPLog.v(mTag, "Description resource ID: " + Integer.toString(resourceID));
            FnPLog.v(mTag, "Description: " + descriptionString.toString());
            int idx = 0;

            // The key index matches the position in downloads, so stored keys stay contiguous from
            // 0.
            for (idx = 0; idx < downloadedFiles.length; ++idx) {
                try {
                    FnPLog.v(mTag, "Asking for " + downloadedFiles[idx].toString());
                    DownloadManager.Request dmr = new DownloadManager.Request(downloadedFiles[idx]);

                    dmr.setDescription(descriptionString);

                    FnPLog.v(mTag, "Only wifi");
                    // Restricted to Wi-Fi, so a request stays pending while only mobile data is
                    // available.
                    dmr.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);

                    dmr.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                    dmr.setMimeType("application/octet-stream");
                    dmr.setTitle(downloadedFiles[idx].getLastPathSegment());

                    File folder = mDownloadFolder;
                    // The name is the last segment of the URI path, placed in mDownloadFolder's
                    // parent. For example, ".../files/a.bin" with folder "/x/y/z" goes to
                    // "/x/y/a.bin". Two URIs with the same file name get the same destination.
                    File destinationFile = new File(folder.getParent()+File.separator+new File(downloadedFiles[idx].getPath()).getName());
                    FnPLog.v(mTag, "Destination: " + Uri.fromFile(destinationFile).toString());
                    new File(destinationFile.getParent()).mkdirs();

                    dmr.setDestinationUri(Uri.fromFile(destinationFile));
                    FnPLog.v(mTag, "Enqueue");

                    // This ID is the handle every later query, removal and broadcast check uses.
                    long id = dm.enqueue(dmr);

                    SharedPreferences.Editor spe = sp.edit();

                    spe.putLong(createDownloadID(idx), id);

                    FnPLog.v(mTag, "Storing download #" + idx +" id:" + id);

                    // Save the current timestamp in order to be able to check if there was a previous request
                    spe.putLong(createDownloadField("downloadstamp"), System.currentTimeMillis());

                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the next loop pass and later reads in this process see the key.
                    spe.apply();
                } catch (Exception e) {
                    explainException(e);  
                    // A failed enqueue clears every index stored so far and ends the request.
                    cleanDownloads();
                    restart();
                    setGenericErrorText(FnPDownloaderError.decErrorNoDownloader, "download_manager_is_off");
                    return;
                }      
            }

            // Failures while building the notification are only logged; the requests already
            // enqueued stay active.
            try {
                // Print the toaster
                FnPLog.v(mTag, "Start toast");
                // Icon, layout and view IDs are looked up by name in the app's own package.
                int iconID = theContext.getResources().getIdentifier("ic_download_notification", "drawable", theContext.getPackageName());   
                CharSequence title = getLocalisedString("@string/downloading_notification_title", theContext);
                CharSequence content = getLocalisedString("@string/downloading_notification_content", theContext);

                int layoutId = theContext.getResources().getIdentifier("custom_notification", "layout", theContext.getPackageName());
                RemoteViews contentView = new RemoteViews(theContext.getPackageName(), layoutId);
                int imageID = theContext.getResources().getIdentifier("cn_image", "id", theContext.getPackageName());
                int titleID = theContext.getResources().getIdentifier("cn_title", "id", theContext.getPackageName());
                int textID = theContext.getResources().getIdentifier("cn_text", "id", theContext.getPackageName());
                contentView.setImageViewResource(imageID, iconID);
                contentView.setTextViewText(titleID, title);
                contentView.setTextViewText(textID, content);

                // The same Notification object is posted again and again by NotificationRunnable
                // under alternating IDs.
                Notification notification = new Notification.Builder(theContext)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(PendingIntent.getActivity(theContext, 0, new Intent(), 0))
                    .setContentTitle(title)
                    .setContentText(content)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(iconID)
                    .setContent(contentView)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build();

                // The constructor posts the first notification and schedules the next tick, so
                // cycling starts here.
                theNotificationRunnable = new NotificationRunnable(notification, mHandler);

                FnPLog.v(mTag, "End toast");
            } catch (Exception e) {
                explainException(e);  
            }
            SharedPreferences.Editor spe = sp.edit();
            // Stored as long; onDownloadCompleted reads it back and narrows it to int.
            spe.putLong("_downloadrevision", theRevision);
            spe.putString("_downloadparameters", theParameters);

            spe.apply();
            try {
                // If polling cannot be started, the enqueued set is cleared.
                watchAfterDownload();
            } catch (Exception e) {
                explainException(e);  
                cleanDownloads();
                restart();
            }
        }
    }

    /**
     * Cancels unfinished entries and drops the stored IDs and timestamp. Files already downloaded
     * and pending Handler work are left as they are.
     */
    public void cancelMovieDownload()
    {
        cleanDownloads();      
    }

    /**
     * Resolves a resource by name in the app's package through getIdentifier and returns its text.
     */
    private String getLocalisedString(String resName, Context context) {
        int resourceID = context.getResources().getIdentifier(resName, null, context.getPackageName());
        return context.getResources().getText(resourceID).toString();
    }

    /* function to handle the completed download */
    @Override
    public void onReceive (Context context, Intent intent)
    {
        // Only the download stored at index 0 is compared, so completions of other indexes trigger
        // nothing here. For example, IDs 41 and 42 stored at indexes 0 and 1 react only to a
        // broadcast carrying 41.
        if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        {
            FnPLog.v(mTag, "Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");  
            SharedPreferences sp              = context.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

            if (sp.contains(createDownloadID(0))) {
                long downloadID = sp.getLong(createDownloadID(0), 0);
                long id  = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);

                if (downloadID == id)
                {
                    theListener.createNotificationForCompletedDownload(this);
                }
            }
        }
    }

    /**
     * Every 500 ms it posts the notification under the other of the two IDs and cancels the
     * previous one, for 6000 ms from construction. After that it only cancels the current ID, but
     * it keeps rescheduling itself every 500 ms until the Handler queue is cleared. The ID
     * sequence is 10000, 10001, 10000, and so on.
     */
    public class NotificationRunnable implements Runnable {
        NotificationRunnable(Notification notification, Handler mHandler) {
            this.mHandler = mHandler;
            mNotification = notification;
            mCreateNotifications = true;
            // Field initializers run before the constructor body, so mLastNotification is already
            // 10000 here and mNow holds the construction time.
            FnPLog.v(mTag, "Create notification " + mLastNotification);

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) theContext.getSystemService(ns);
            // Clears both IDs that an earlier cycle may have left before posting under 10000.
            mNotificationManager.cancel(NOTIFICATION_FIRST_INDEX);
            mNotificationManager.cancel(NOTIFICATION_FIRST_INDEX+1);
            mNotificationManager.notify(mLastNotification, mNotification);

            mHandler.postDelayed(this, notificationDurationStep);
        }

        public void run() {
            FnPLog.v(mTag, "Aliving notifications");

            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) theContext.getSystemService(ns);

            // With a 500 ms step, a 6000 ms window gives about 12 swaps before only cancellation
            // happens.
            if (System.currentTimeMillis() - mNow > notificationDuration) {
                // Delete everything
                mNotificationManager.cancel(mLastNotification);
            } else {

                int NotificationNumber = 0; 

                if (mLastNotification == NOTIFICATION_FIRST_INDEX) {
                    NotificationNumber = NOTIFICATION_FIRST_INDEX+1;  
                } else {
                    NotificationNumber = NOTIFICATION_FIRST_INDEX;
                }

                if (mCreateNotifications) {
                    FnPLog.v(mTag, "Create notification " + NotificationNumber); 
                    mNotificationManager.notify(NotificationNumber, mNotification);
                }
                // The previous ID is cancelled even after stopNotifications, so the visible
                // notification goes away on the next tick.
                mNotificationManager.cancel(mLastNotification);
                mLastNotification = NotificationNumber;
            } 

            mHandler.postDelayed(this, notificationDurationStep);
        }

        public void stopNotifications() {
            FnPLog.v(mTag, "stopNotifications()");
            mCreateNotifications = false;
        }

        private final long notificationDuration = 6000;
        private final long notificationDurationStep = 500;

        private int       mLastNotification = NOTIFICATION_FIRST_INDEX;
        private long      mNow = System.currentTimeMillis();
        private Handler   mHandler;
        private Notification mNotification;
        private boolean   mCreateNotifications;
    }

    /**
     * Cancels notification ID 0 only, not the 10000 and 10001 used by NotificationRunnable. Any
     * error is swallowed.
     */
    public static void cancelNotification(Context context)
    {
        try {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(ns);

            mNotificationManager.cancel(0);
        } catch (Exception e) { 
        }                
    }

    /**
     * Stops reposting and drops the runnable reference; the last posted ID is cancelled on its
     * next tick.
     */
    public void onHeadsetRemoved()
    {
        FnPLog.v(mTag, "Removed headset");
        if (theNotificationRunnable != null) {
            theNotificationRunnable.stopNotifications();
            theNotificationRunnable = null;
        }
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) theContext.getSystemService(ns);
    }

    /**
     * Builds the key "<sanitized id>_downloadid_<idx>". For example, manager "main-v2" at index 0
     * gives "main_v2_downloadid_0".
     */
    protected String createDownloadID(int idx)
    {
        return createDownloadField("downloadid_"+idx);
    }

    public String createDownloadField(String key)
    {
        // Letters, digits and spaces are kept and every other character becomes "_". For example,
        // "a.b c" with key "downloadstamp" gives "a_b c_downloadstamp".
        return (getManagerID().replaceAll("[^A-Za-z0-9 ]", "_")) + "_" + key;
    }

    public String getDownloadStateSharedPrefs()
    {
        // Uses the raw manager ID, unlike the keys. For example, "main-v2" gives
        // "Download_state_preferences_main-v2".
        return DOWNLOAD_STATE_SHARED_PREFS + "_" + getManagerID();
    }

    /**
     * Posts a check that runs at once and repeats every second while the listener asks for a
     * delay, then calls onDownloadCompleted once. Each broadcast posts its own runnable, so a set
     * of several downloads triggers several checks. Only a check that finds the set finished
     * clears it.
     */
    protected void receiveDownloadIsCompleted()
    {
        final long startTime = System.currentTimeMillis();

        final FnPDownloadManager manager = this; 
        // Check the download, otherwise delay the completion for another later time
        Runnable timerRunnable = new Runnable() {
            public void run() {
                long mills = System.currentTimeMillis() - startTime;
                int millis = (int) mills; 
                int second = millis / 1000;
                int minute = second / 60;
                second = second % 60;

                if (theListener.shouldDelayDownloadCheck(manager)) {
                    FnPLog.v(mTag, "Vr360: Waiting for the initialization to be over ... delaying the check");
                    mHandler.postDelayed(this, 1000);
                } else {
                    manager.onDownloadCompleted();
                }
            }
        };
        mHandler.postDelayed(timerRunnable, 0);
    }

    /**
     * Prepares a Looper on this thread, creates a Handler bound to it, then loops until quit is
     * called from deinitialize.
     */
    class MyThread extends Thread {
        public FnPDownloadManager theDownloader = null;
        public Handler mHandler = null;
        public void run() {
            Looper.prepare();
            // Locks the same object the constructor's wait loop locks, so the new Handler becomes
            // visible there.
            synchronized (theDownloader) {
                mHandler = new Handler();
            }
            Looper.loop();
        }
    }

}
