/*
 * Stand-in for the Play expansion downloader's IStub, which is not to be had here: the client
 * side of the connection to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.os.Messenger;

public interface IStub
{
    void connect (Context c);

    void disconnect (Context c);

    /** The messenger the service uses to reach the client. */
    Messenger getMessenger ();
}
