/*
 * Keeps a list of expansion files and checks on disk whether each one exists with its expected
 * size; if any is missing, it starts the downloader service of class T and attaches a client stub
 * to it. Service callbacks arrive through the IDownloaderClient methods. They switch the
 * IDLE/DOWNLOADING state, copy aliased files into place on completion, and pass completion,
 * progress and errors on to an optional Listener. getPath maps a resource name to the alias path
 * or to the standard expansion file path under the save folder. Files and the listener should be
 * registered before startDownload, because the presence check and the alias copies only see files
 * already in the list.
 */
package com.pelsavia.FnPS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

public class APKXDownloader<T extends DownloaderService> implements IDownloaderClient
{
    /**
     * Optional receiver of completion, progress and error reports; each report is dropped while
     * this is null.
     */
    private Listener mListener;
    private IDownloaderService mServiceProxy;
    /**
     * Stays null until startDownload finds that a download is required, so connect and disconnect
     * do nothing before then.
     */
    private IStub mDownloaderClientStub;
    private Context mContext;
    private Vector<APKXFile> mExpansionsFiles;
    /**
     * Becomes DOWNLOADING on a STATE_DOWNLOADING notice and returns to IDLE on completion or on
     * one of the handled failure states; other states leave it unchanged.
     */
    private State mState;

    /**
     * Describes one expansion file: the main flag and version pick the standard file name, the
     * size must match the file on disk, the resource name is the key for getPath, and a non-empty
     * alias names a copy made beside the original.
     */
    public static class APKXFile
    {
        public final boolean mIsMain;
        public final int mVersion;
        public final long mSize;
        public final String mResourceName;
        public final String mAlias;

        /**
         * Uses an empty alias, so no copy is made and getPath returns the standard expansion file
         * path.
         */
        public APKXFile (boolean isMain, int version, long size, String resourceName)
        {
            this (isMain, version, size, resourceName, "");
        }

        public APKXFile (boolean isMain, int version, long size, String resourceName, String alias)
        {
            mIsMain = isMain;
            mVersion = version;
            mSize = size;
            mResourceName = resourceName;
            mAlias = alias;
        }
    }

    public interface Listener
    {
        void onDownloadCompleted ();

        void onDownloadProgress (DownloadProgressInfo progress);

        void onReportError (int error, String message);
    }

    private enum State
    {
        IDLE,
        DOWNLOADING
    }

    public APKXDownloader (Context context)
    {
        mContext = context;
        mExpansionsFiles = new Vector<APKXFile> ();
        mState = State.IDLE;
    }

    public void addExpansionFile (APKXFile file)
    {
        mExpansionsFiles.addElement (file);
    }

    /**
     * Does nothing when every registered file is already present. Otherwise it builds a
     * notification intent that relaunches the context's own class, with NEW_TASK and CLEAR_TOP
     * flags so an existing instance is brought forward.
     */
    public void startDownload (Class<T> cls)
    {
        if (!expansionFilesDownloaded ())
        {
            Intent notifierIntent = new Intent (mContext, mContext.getClass ());
            notifierIntent.setFlags (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            PendingIntent pendingIntent = PendingIntent.getActivity (mContext, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            try
            {
                // The library returns NO_DOWNLOAD_REQUIRED when it finds nothing to fetch; any
                // other result means the service is running, so a stub is created and connected to
                // route its callbacks to this object.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired (mContext, pendingIntent, cls);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED)
                {
                    mDownloaderClientStub = DownloaderClientMarshaller.CreateStub (this, cls);
                    mDownloaderClientStub.connect (mContext);
                }
                else
                {
                    FnPLog.v (getClass ().getName (),"startDownload: nothing to download");
                }
            }
            catch (PackageManager.NameNotFoundException e)
            {
                FnPLog.v (getClass ().getName (),"Name not found: "+ e.getLocalizedMessage ());
            }
        }
    }

    /**
     * Returns true only if every file exists with exactly its declared size, and stops at the
     * first miss. An empty list gives true, so startDownload then starts nothing.
     */
    private boolean expansionFilesDownloaded ()
    {
        boolean ret = true;

        for (APKXFile a : mExpansionsFiles)
        {
            String fname = Helpers.getExpansionAPKFileName (mContext, a.mIsMain, a.mVersion);

            if (Helpers.doesFileExist (mContext, fname, a.mSize, false))
            {
                ret = true;
            }
            else
            {
                ret = false;
                break;
            }
        }

        return ret;
    }

    /**
     * Takes the first file whose resource name matches. A non-empty alias wins over the standard
     * name; for example, alias "data.bin" gives the save path plus "/data.bin". Returns an empty
     * string when no file matches.
     */
    public String getPath (String resourceName)
    {
        String ret = "";

        for (APKXFile apkxFile : mExpansionsFiles)
        {
            if (apkxFile.mResourceName.equals (resourceName))
            {
                if (!apkxFile.mAlias.isEmpty ())
                {
                    ret = Helpers.getSaveFilePath (mContext) + File.separator + apkxFile.mAlias;
                }
                else
                {
                    ret = Helpers.getSaveFilePath (mContext) + File.separator + Helpers.getExpansionAPKFileName (mContext, apkxFile.mIsMain, apkxFile.mVersion);
                }

                break;
            }
        }

        return ret;
    }

    @Override
    public void onServiceConnected (Messenger m)
    {
        // The proxy talks to the service, and onClientUpdated hands it the stub's messenger so
        // state and progress messages come back to this client.
        mServiceProxy = DownloaderServiceMarshaller.CreateProxy (m);
        mServiceProxy.onClientUpdated (mDownloaderClientStub.getMessenger ());
        FnPLog.d (getClass ().getName (),"Download service connected" );
    }

    @Override
    public void onDownloadStateChanged (int newState)
    {
        FnPLog.d (getClass ().getName (),"Download state changed" );

        // Any state not listed here, such as paused or connecting, is only logged and leaves
        // mState as it was.
        switch (newState)
        {
        case IDownloaderClient.STATE_DOWNLOADING:
            mState = State.DOWNLOADING;
            break;

        // Aliased files are copied into place before the listener hears of completion, so paths
        // from getPath are valid by then; a failed copy is reported as an error instead.
        case IDownloaderClient.STATE_COMPLETED:
        {
            // The &= keeps trying every aliased file after a failure, and the result is false if
            // any single copy failed.
            boolean copied = true;
            for (APKXFile apkxFile : mExpansionsFiles)
            {
                if (!apkxFile.mAlias.isEmpty ())
                {
                    String src = Helpers.getSaveFilePath (mContext) + File.separator + Helpers.getExpansionAPKFileName (mContext, apkxFile.mIsMain, apkxFile.mVersion);
                    String dst = Helpers.getSaveFilePath (mContext) + File.separator + apkxFile.mAlias;
                    copied &= copy (new File (src), new File (dst));
                }
            }

            if (!copied)
            {
                processError (FnPDownloaderError.decErrorFileError, "Download failed: copying the alias");
            }
            else if (mListener != null)
            {
                mListener.onDownloadCompleted ();
            }

            mState = State.IDLE;
            break;
        }

        case IDownloaderClient.STATE_FAILED_UNLICENSED:
            processError (FnPDownloaderError.decErrorUnauthorized, "Download failed: no license");
            mState = State.IDLE;
            break;

        case IDownloaderClient.STATE_FAILED_FETCHING_URL:
            processError (FnPDownloaderError.decErrorHttpDataError, "Download failed: fetching url");
            mState = State.IDLE;
            break;

        case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
            processError (FnPDownloaderError.decErrorInsufficientSpace, "Download failed: sd card is full");
            mState = State.IDLE;
            break;

        case IDownloaderClient.STATE_FAILED_CANCELED:
            processError (FnPDownloaderError.decErrorCanceled, "Download failed: canceled");
            mState = State.IDLE;
            break;

        case IDownloaderClient.STATE_FAILED:
            processError (FnPDownloaderError.decUnknown, "Download failed: unknown error");
            mState = State.IDLE;
            break;
        }
    }

    @Override
    public void onDownloadProgress (DownloadProgressInfo progress)
    {
        if (mListener != null)
        {
            mListener.onDownloadProgress (progress);
        }
    }

    /**
     * Reattaches the stub to the service, for example after the host was paused; this is a no-op
     * until startDownload has created a stub.
     */
    public void connect ()
    {
        if (mDownloaderClientStub != null)
        {
            FnPLog.d (getClass ().getName (),"Connecting the Downloader client stub" );
            mDownloaderClientStub.connect (mContext);
        }
    }

    public void disconnect ()
    {
        if (mDownloaderClientStub != null)
        {
            FnPLog.d (getClass ().getName (),"Disconnecting the Downloader client stub" );
            mDownloaderClientStub.disconnect (mContext);
        }
    }

    public void setListener (Listener listener)
    {
        mListener = listener;
    }

    private void processError (int error, String message)
    {
        if (mListener != null)
        {
            mListener.onReportError (error, message);
        }
    }

    public boolean isDownloading ()
    {
        return mState == State.DOWNLOADING;
    }

    /**
     * Recopies every aliased file whatever its current state, overwriting any existing alias and
     * ignoring the copy result, so an alias removed while its expansion file remains is recreated.
     */
    public void sanityCheck ()
    {
        for (APKXFile apkxFile : mExpansionsFiles)
        {
            if (!apkxFile.mAlias.isEmpty ())
            {
                String src = Helpers.getSaveFilePath (mContext) + File.separator + Helpers.getExpansionAPKFileName (mContext, apkxFile.mIsMain, apkxFile.mVersion);
                String dst = Helpers.getSaveFilePath (mContext) + File.separator + apkxFile.mAlias;
                copy (new File (src), new File (dst));
            }
        }
    }

    /**
     * An IOException is logged and gives false; the destination may then be missing or partial.
     */
    private boolean copy (File src, File dst)
    {
        // Deletes any existing destination first, then moves the whole source through a channel
        // transfer; both streams are closed on success and on failure.
        FileInputStream inStream = null;
        FileOutputStream outStream = null;
        try
        {
            if (dst.exists ())
            {
                dst.delete ();
            }

            inStream = new FileInputStream (src);
            outStream = new FileOutputStream (dst);

            FileChannel inChannel = inStream.getChannel ();
            FileChannel outChannel = outStream.getChannel ();
            inChannel.transferTo (0, inChannel.size (), outChannel);

            inStream.close ();
            outStream.close ();
            return true;
        }
        catch (IOException e)
        {
            FnPLog.w (getClass ().getName (), "Error copying file: " + e.toString ());
            try
            {
                if (inStream != null) inStream.close ();
                if (outStream != null) outStream.close ();
            }
            catch (IOException ignored)
            {
            }
            return false;
        }
    }
}
