package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Media source over a single file, read through one buffered stream whose position is tracked in
 * thePosition so that readAt can move forward by skipping, and back by reopening the file.
 */
public class FileDataSource extends MediaDataSource {
    private FileInputStream fis;
    private BufferedInputStream bis;
    private long thePosition;
    private File file;
    private IOException openError = null;

    /**
     * If the file cannot be opened, getSize and readAt throw an IOException that says why.
     */
    public FileDataSource(String thePath) {
        super();
        fis = null;
        bis = null;
        file = null;
        thePosition = 0;
        try {
            file = new File(thePath);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            thePosition = 0;
        } catch (Exception e) {
            openError = new IOException("Cannot open " + thePath, e);
        }


    }

    /**
     * The size comes from the file, not the stream, so it does not depend on how much has been
     * read.
     */
    public synchronized long getSize() throws IOException {
        if (openError != null) {
            throw openError;
        }
        synchronized (bis) {
            long theSize = file.length();
            FnPLog.d("FileDataSource", "File size: " + Long.toString(theSize));
            return theSize;
        }
    }

    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (openError != null) {
            throw openError;
        }
        synchronized (bis) {
            int res;
            FnPLog.d("FileDataSource", "Reading " + Integer.toString(size) + " bytes (" + Integer.toHexString(offset)
                    + ") at " + Long.toString(position));
            // The buffered stream cannot rewind, so a request before thePosition reopens the file.
            if (position < thePosition) {
                bis.close();
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                thePosition = 0;
            }
            // Only the bytes actually skipped are added to thePosition.
            thePosition += bis.skip(position - thePosition);
            res = bis.read(buffer, offset, size);
            FnPLog.d("FileDataSource", "Result: " + Integer.toString(res));
            // A read at end of file returns -1, which leaves thePosition as it is.
            if (res > 0) {
                thePosition += res;
            }
            return res;
        }
    }

    /**
     * Closing the buffered stream closes the file stream under it.
     */
    public synchronized void close() throws IOException {
        if (bis != null) {
            bis.close();
        }
        bis = null;
        fis = null;
        file = null;
        thePosition = 0;
    }
}
