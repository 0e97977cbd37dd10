/*
 * Stand-in for the Play expansion downloader's DownloadProgressInfo, which is not to be had here:
 * a plain holder of the overall progress that APKXDownloader passes on to its listener (and from
 * there to the native engine).
 */
package com.google.android.vending.expansion.downloader;

public class DownloadProgressInfo
{
    /** Total bytes of all expansion files. */
    public long mOverallTotal;
    /** Bytes downloaded so far over all files. */
    public long mOverallProgress;
    /** Estimated milliseconds left. */
    public long mTimeRemaining;
    /** Current speed, in kilobytes per millisecond. */
    public float mCurrentSpeed;

    public DownloadProgressInfo (long overallTotal, long overallProgress, long timeRemaining, float currentSpeed)
    {
        mOverallTotal = overallTotal;
        mOverallProgress = overallProgress;
        mTimeRemaining = timeRemaining;
        mCurrentSpeed = currentSpeed;
    }
}
