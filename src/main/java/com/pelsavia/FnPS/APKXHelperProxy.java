/*
 * A single process-wide object that passes download requests on to an IAPKXHelper and turns
 * APKXDownloader.Listener callbacks into native calls, each carrying the stored native instance
 * handle. The handle is 0 until setNativeInstance is called, so it should be set before any
 * download reports arrive.
 */
package com.pelsavia.FnPS;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class APKXHelperProxy implements APKXDownloader.Listener {

    private static APKXHelperProxy mInstance;
    private long mNativeInstance;
    private IAPKXHelper mHelper;

    private APKXHelperProxy (IAPKXHelper helper)
    {
       mHelper = helper;
    }

    /**
     * The first call fixes the helper; later calls return the same instance and ignore their
     * argument.
     */
    public static APKXHelperProxy create (IAPKXHelper helper)
    {
        if (mInstance == null)
        {
            mInstance = new APKXHelperProxy (helper);
        }

        return mInstance;
    }

    public static APKXHelperProxy instance() { return mInstance; }

    public String getAPKXPath (String fileName) { return mHelper.getAPKXPath (fileName); }

    public void startAPKXDownload ()
    {
        mHelper.startAPKXDownload ();
    }

    public boolean isDownloading ()
    {
        return mHelper.isDownloading ();
    }

    /**
     * Stored as given and passed back unchanged to every native callback below.
     */
    public void setNativeInstance (long nativeInstance)
    {
        mNativeInstance = nativeInstance;
    }

    @Override
    public void onDownloadCompleted ()
    {
        nativeOnDownloadCompleted (mNativeInstance);
    }

    @Override
    public void onDownloadProgress (DownloadProgressInfo info)
    {
        nativeOnUpdateDownloadProgress (mNativeInstance, info);
    }

    @Override
    public void onReportError (int error, String text) { nativeOnReportError (mNativeInstance, error, text); }

    private native void nativeOnDownloadCompleted (long instance);
    private native void nativeOnUpdateDownloadProgress (long instance, DownloadProgressInfo info);
    private native void nativeOnReportError (long instance, int error, String text);
}
