/*
 * Stand-in for the Play expansion downloader's impl.DownloaderService, which is not to be had here:
 * the base of the app's download service. It downloads nothing; in this stand-in the download is
 * driven (and refused) by DownloaderClientMarshaller.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class DownloaderService extends Service
{
    /** No binding is offered: the client stub does not bind to this service here. */
    @Override
    public IBinder onBind (Intent intent)
    {
        // The library returns its messenger's binder here.
        return null;
    }
}
