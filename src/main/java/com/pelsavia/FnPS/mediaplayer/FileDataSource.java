package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Media source over a single file, read through one buffered stream whose position is tracked in
 * thePosition so that readAt can move forward by skipping.
 */
public class FileDataSource extends MediaDataSource {
    private FileInputStream fis;
    private BufferedInputStream bis;
    private long thePosition;
    private File file;

    /**
     * If the file cannot be opened, the exception is swallowed and the fields stay null, so later
     * calls fail on the null stream.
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
        }


    }

    /**
     * The size comes from the file, not the stream, so it does not depend on how much has been
     * read.
     */
    public synchronized long getSize() throws IOException {
        synchronized (bis) {
            long theSize = file.length();
            FnPLog.d("FileDataSource", "File size: " + Long.toString(theSize));
            return theSize;
        }
    }

    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        synchronized (bis) {
            int res;
            FnPLog.d("FileDataSource", "Reading " + Integer.toString(size) + " bytes (" + Integer.toHexString(offset)
                    + ") at " + Long.toString(position));
            // Skipping by position minus thePosition assumes requests never go backwards. A
            // negative difference does not rewind this buffered stream, and only the bytes
            // actually skipped are added to thePosition.
            thePosition += bis.skip(position - thePosition);
            res = bis.read(buffer, offset, size);
            FnPLog.d("FileDataSource", "Result: " + Integer.toString(res));
            // A read at end of file returns -1, which is added here as well, so thePosition drops
            // by one.
            thePosition += res;
            return res;
        }
    }

    /**
     * The streams are released only by dropping references; nothing here closes them.
     */
    public synchronized void close() throws IOException {
        bis = null;
        fis = null;
        file = null;
        thePosition = 0;
    }
}
