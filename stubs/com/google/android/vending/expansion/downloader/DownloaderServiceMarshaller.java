/*
 * Stand-in for the Play expansion downloader's DownloaderServiceMarshaller, which is not to be had
 * here: turns the service's messenger into an IDownloaderService whose calls are sent as messages.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller
{
    public static final int MSG_REQUEST_CLIENT_UPDATE = 6;

    public static IDownloaderService CreateProxy (final Messenger serviceMessenger)
    {
        return new IDownloaderService ()
        {
            @Override
            public void onClientUpdated (Messenger clientMessenger)
            {
                Message msg = Message.obtain (null, MSG_REQUEST_CLIENT_UPDATE);
                // Carried in replyTo here, whereas the library puts it in the message's bundle.
                msg.replyTo = clientMessenger;
                try
                {
                    serviceMessenger.send (msg);
                }
                catch (RemoteException e)
                {
                    Log.w ("DownloaderServiceMarshaller", "onClientUpdated: " + e);
                }
            }
        };
    }
}
