/*
 * Gives the Android media framework a split, possibly scrambled file through a
 * SplittenFileInputStream, whose length and positions already leave out any header. Each call
 * locks this source and then the stream, and readAt moves the stream by the signed gap from its
 * current position, so reads may jump either way.
 */
package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import java.io.IOException;

public class SplittenDataSource extends MediaDataSource {
    private SplittenFileInputStream theSplittenFile;

    public SplittenDataSource(String thePath, boolean isScrambleable) {
        super();
        theSplittenFile = new SplittenFileInputStream(thePath, isScrambleable);
    }

    /**
     * The stream passed in is closed by close().
     */
    public SplittenDataSource(SplittenFileInputStream ds) {
        super();
        theSplittenFile = ds;
    }

    public synchronized long getSize() throws IOException {
        synchronized (theSplittenFile) {
            return theSplittenFile.length();
        }
    }

    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if (theSplittenFile != null) {
            synchronized (theSplittenFile) {
                long length = theSplittenFile.length();
                int thesize = size;
                if (position >= length)
                    return -1;
                // Trims the request to the end, e.g. length 1000, position 900, size 200: thesize
                // = 200 - (1100 - 1000) = 100.
                if (size + position > length)
                    thesize -= size + position - length;

                theSplittenFile.skip(position - theSplittenFile.getCurrentPosition());
                return theSplittenFile.read(buffer, offset, thesize);
            }
        } else
            return -1;
    }

    public synchronized void close() throws IOException {
        theSplittenFile.close();
        theSplittenFile = null;
    }
}
