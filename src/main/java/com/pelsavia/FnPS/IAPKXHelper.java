package com.pelsavia.FnPS;

/**
 * What APKXHelperProxy hands on to; its caller gives the implementation.
 */
public interface IAPKXHelper {
    /**
     * fileName is the name a file was added under, such as "movie".
     */
    String getAPKXPath(String fileName);

    void startAPKXDownload();

    boolean isDownloading();
}
