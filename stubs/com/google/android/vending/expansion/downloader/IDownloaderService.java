/*
 * Stand-in for the Play expansion downloader's IDownloaderService, which is not to be had here:
 * the requests a client may send to the download service (only the one this project uses).
 */
package com.google.android.vending.expansion.downloader;

import android.os.Messenger;

public interface IDownloaderService
{
    /** Tells the service which messenger to send state and progress updates to. */
    void onClientUpdated (Messenger clientMessenger);
}
