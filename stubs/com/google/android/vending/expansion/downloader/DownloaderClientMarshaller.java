/*
 * Stand-in for the Play expansion downloader's DownloaderClientMarshaller, which is not to be had
 * here, nor is the Play licence server behind it. Starting a download always answers that a licence
 * check is needed, and the client stub's connection runs that check in-process: it always refuses
 * (STATE_FAILED_UNLICENSED). No key, setting or date makes it pass. Callbacks run synchronously
 * inside connect().
 */
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller
{
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;
    public static final int DOWNLOAD_REQUIRED = 2;

    public static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;
    public static final int MSG_ONDOWNLOADPROGRESS = 11;
    public static final int MSG_ONSERVICECONNECTED = 12;

    /**
     * Always LVL_CHECK_REQUIRED: whether the files may be fetched is only known after the licence
     * check. Throws NameNotFoundException when the context's package is not installed.
     */
    public static int startDownloadServiceIfRequired (Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        // This only checks that the package is installed. The library instead returns
        // NO_DOWNLOAD_REQUIRED when its database shows the files as complete, and otherwise starts
        // the service.
        context.getPackageManager ().getPackageInfo (context.getPackageName (), 0);
        return LVL_CHECK_REQUIRED;
    }

    public static IStub CreateStub (IDownloaderClient client, Class<?> downloaderService)
    {
        return new Stub (client);
    }

    /** The licence server is not to be had here: every check is refused. */
    static int checkLicence (Context context)
    {
        return IDownloaderClient.STATE_FAILED_UNLICENSED;
    }

    private static class Stub implements IStub
    {
        private final IDownloaderClient mClient;
        private final Messenger mClientMessenger;
        private final Messenger mServiceMessenger;
        private Messenger mServiceClient;
        private boolean mConnected;

        Stub (IDownloaderClient client)
        {
            mClient = client;
            Looper looper = Looper.getMainLooper ();

            // Messages from the service side to the client.
            mClientMessenger = new Messenger (new Handler (looper)
            {
                @Override
                public void handleMessage (Message msg)
                {
                    switch (msg.what)
                    {
                    case MSG_ONDOWNLOADSTATE_CHANGED:
                        mClient.onDownloadStateChanged (msg.arg1);
                        break;
                    case MSG_ONDOWNLOADPROGRESS:
                        mClient.onDownloadProgress ((DownloadProgressInfo) msg.obj);
                        break;
                    case MSG_ONSERVICECONNECTED:
                        mClient.onServiceConnected ((Messenger) msg.obj);
                        break;
                    }
                }
            });

            // Requests from the client to the service side: only the client's messenger is
            // recorded, as a refused service has nothing further to report.
            mServiceMessenger = new Messenger (new Handler (looper)
            {
                @Override
                public void handleMessage (Message msg)
                {
                    if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE)
                    {
                        mServiceClient = msg.replyTo;
                    }
                }
            });
        }

        /**
         * Tells the client it is connected, then runs the licence check and reports its outcome.
         * Connecting again while connected does nothing; after disconnect a new connect reports
         * again.
         */
        @Override
        public void connect (Context c)
        {
            if (mConnected)
            {
                return;
            }
            mConnected = true;
            // No service is bound here. The library's stub binds the download service and reports
            // only once it connects.
            mClient.onServiceConnected (mServiceMessenger);
            mClient.onDownloadStateChanged (checkLicence (c));
        }

        @Override
        public void disconnect (Context c)
        {
            mConnected = false;
            mServiceClient = null;
        }

        @Override
        public Messenger getMessenger ()
        {
            return mClientMessenger;
        }
    }
}
