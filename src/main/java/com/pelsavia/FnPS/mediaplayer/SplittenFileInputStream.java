/*
 * Reads chunk files named basePath, basePath_1, basePath_2 and so on as one continuous stream,
 * with one buffered reader per chunk and a raw position counted across all chunks. When scrambling
 * is allowed, the constructor looks for a header at the start; a version 0 header yields a key and
 * is hidden through headerSkip, so length and getCurrentPosition report logical values. read()
 * undoes the scrambling on the first 1024 logical bytes, read(byte[],int,int) sends those bytes
 * through read() and copies the rest straight from the chunk readers, and skip repositions by
 * reopening readers. currentPosition, currentChunkIndex and the chunk ranges are shared state that
 * all three keep in step.
 */
package com.pelsavia.FnPS.mediaplayer;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SplittenFileInputStream extends InputStream {
	/**
	 * Sum of all chunk lengths, header included; raw positions run from 0 up to this.
	 */
	private long totalSize;
    /**
     * Both stay -1 unless a version 0 or version 1 header is recognised.
     */
    private long theScrambledVersion;
    private long theMetaInfo;

	/**
	 * Raw offset of the next byte to read, counting any header.
	 */
	private long currentPosition;
	/**
	 * Chunk holding the next byte; -1 when there are no chunks, and past the end of the list once
	 * the stream is exhausted.
	 */
	private int currentChunkIndex;

    private boolean isScrambleable;
    private boolean scrambled;
    /**
     * Header length hidden from callers: 44 for a version 0 header (12 bytes of marker and version
     * plus 32 key bytes), otherwise 0.
     */
    private long headerSkip;
	private long key;

	private class Chunk {
		/**
		 * Raw half-open range [starts, ends) that this chunk covers.
		 */
		public long starts;
		public long ends;
		public File f;
		public BufferedInputStream reader;
	
		public Chunk() {
			starts = 0;
			ends = 0;
			f = null;
			reader = null;
		}
	}

	private ArrayList<Chunk> chunks;
	/**
	 * Counter that numbers each instance for its log tags.
	 */
	static private int ID = 0;
	private int myID = 0;

	public SplittenFileInputStream(String basePath, boolean isScrambleable) {
		myID = ID++;
        int chunkIndex = 0;
        totalSize = 0;
        chunks = new ArrayList<Chunk>();
        currentPosition=0;
        currentChunkIndex = 0;
        theScrambledVersion = -1;
        theMetaInfo = -1;

        this.isScrambleable = isScrambleable;

        for (;;) {
            String pathOfChunk = basePath;
			boolean fileExists;

            if (chunkIndex != 0)
                pathOfChunk += "_" + Integer.toString(chunkIndex);

            // The loop tries basePath, then basePath_1, basePath_2 and so on.
            File f = new File(pathOfChunk);
            fileExists = f.exists() && !f.isDirectory();
            if (fileExists) {
                Chunk ci = new Chunk();
                // E.g. chunk sizes 100 and 50 give ranges [0,100) and [100,150) and a totalSize of
                // 150.
                ci.starts = totalSize;
                totalSize += f.length();
                ci.ends = totalSize;
                ci.f = f;
                try {
                    ci.reader = new BufferedInputStream(new FileInputStream(f));
                } catch (FileNotFoundException e) {
                    FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File not found (should not happen): " + pathOfChunk);
                    // A chunk that cannot be opened ends the stream, as a missing one does.
                    totalSize = ci.starts;
                    break;
                }
                chunks.add(ci);
            }
            else {
                FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File doesn't exist or is a directory: " + pathOfChunk);
            }
			// The first missing file ends the list, so with no basePath file there are no chunks
			// even if basePath_1 exists.
			if (!fileExists) {
				break;
			}
			chunkIndex++;
        }
        if (!chunks.isEmpty()) {
            currentChunkIndex = 0;
        }
		else {
			currentChunkIndex = -1;
		}

        // Check for scrambled files
        try {
            if (isScrambleable) {
                long offset = 0;
                key = 0;
                // scrambled stays false while the header is read, so read() returns the raw bytes.
                scrambled = false;

                headerSkip = 0;

                byte mem[] = new byte[12];
                int res;

                // A 4-byte marker and an 8-byte big-endian version; fewer than 12 bytes leaves the
                // file treated as plain.
                res = read(mem, 0, 12);
                if ((res == 12) && (mem[0] == 0x46) && (mem[1] == 0x6E) && (mem[2] == 0x50) && (mem[3] == 0x43)) {
                    long theVersion = 0;
                    // This local shadows the field, which is set below only once all 32 key bytes
                    // have been read.
                    long key;

                    for (int i = 0; i < 8; i++) {
                        theVersion <<= 8;
                        theVersion |= (long)(0xff & mem[4 + i]);
                    }

                    FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Version: " + Long.toString(theVersion));

                    switch ((int) theVersion) {
                        case 0:
                            byte[] keyBytes = new byte[32];

                            res = read(keyBytes, 0, 32);
                            if (res == 32) {
                                scrambled = true;
                                FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File is scrambled");
                                key = 0;
                                // Four big-endian 8-byte numbers, each cut to its low 24 bits and
                                // summed, so the key lies between 0 and 4 × 16,777,215.
                                for (int j = 0; j < 4; j++) {
                                    long number = 0;
                                    for (int i = 0; i < 8; i++) {
                                        number <<= 8;
                                        number |= (long) (0xff & keyBytes[j * 8 + i]);
                                    }
                                    key += number & 0x0000000000ffffffL;
                                }

                                // currentPosition is 44 here, so the whole header becomes
                                // headerSkip.
                                offset = currentPosition;
                                this.key = key;
                                theScrambledVersion = theVersion;
                            }
                            break;

                        case 1:
                            byte[] metaInfoBytes = new byte[8];

                            res = read(metaInfoBytes, 0, 8);
                            // Version 1 counts only for a single chunk; offset stays 0, so the
                            // header is not hidden and key stays 0.
                            if ((res == 8) && (chunks.size() == 1)) {
                                long number = 0;

                                scrambled = true;
                                FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File is scrambled");

                                for (int i = 0; i < 8; i++) {
                                    number <<= 8;
                                    number |= (long) (0xff & metaInfoBytes[i]);
                                }

                                theMetaInfo = number;
                                theScrambledVersion = theVersion;
                            }
                            break;

                    }
                }
                // Rewinds to offset: back to 0 when there is no header or it is version 1, and a
                // zero skip for version 0, which leaves the stream at its first data byte.
                skip(-(currentPosition - offset));
                headerSkip = offset;
            }
        } catch (IOException e) {
            // An I/O error here is only logged, leaving whatever header state had been set.
            e.fillInStackTrace();
            StackTraceElement[] elem = e.getStackTrace();
            FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "Constructor " + e.toString());
            for (int i = 0; i < elem.length; i++) {
                FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "Constructor " + elem[i].toString());
            }
        }
    }

    /**
     * True for a single chunk with no recognised scrambling header.
     */
    public boolean isNormalFile() {
        return ((chunks.size() == 1) && !scrambled);
    }

    public long scrambledVersion() {
        return theScrambledVersion;
    }

    public long metaInfo() {
        return theMetaInfo;
    }
	/**
	 * Logical position, so 0 is the first byte after a version 0 header.
	 */
	public long getCurrentPosition() { return currentPosition - headerSkip; }

	/**
	 * Once the list is emptied, later reads of one or more bytes return -1.
	 */
	public void close() {
		for (int i = 0; i < chunks.size(); i++) {
			Chunk chunk = chunks.get(i);
			if (chunk.reader != null) {
				try {
					chunk.reader.close();
				} catch (IOException e) {
					// who cares?
				}
				chunk.reader = null;
			}
			if (chunk.f != null) {
				chunk.f = null;
			}
		}
        chunks.clear();
	}

	/**
	 * Logical length, e.g. a 1044-byte file with a version 0 header reports 1000.
	 */
	public long length() {
		return totalSize - headerSkip;
	}

	@Override
	public synchronized int read() throws IOException {
		int ch;
		Chunk ci;

		if (currentChunkIndex < 0) {
			return -1;
		}
		if (currentChunkIndex >= chunks.size()) {
			return -1;
		}
		
		ci = chunks.get(currentChunkIndex);
		currentPosition++;
		if (currentPosition > totalSize) {
			FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Out of range byte " + Long.toString(currentPosition));
			currentPosition = totalSize;
			return -1;
		}
		// The byte just read lies at index currentPosition - 1
		if (currentPosition > ci.ends) {
			currentChunkIndex++;
			FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Switching chunk at byte #" + Long.toString(currentPosition));
			if (currentChunkIndex >= chunks.size()) {
				return -1;
			}
			ci = chunks.get(currentChunkIndex);
		}
		if (ci.reader == null) {
			FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "currentChunk.reader == null");
		}
		ch = ci.reader.read();
		if (ch == -1) {
			// Shouldn't occur
			FnPLog.e("SplittenFileInputStream " + Integer.toString(myID), "Out of range for a chunk: " + Long.toString(currentPosition) + " " + Integer.toString(currentChunkIndex));
        } else {
            // Logical bytes 0 to 1023 get ((index + key) * 26) % 131 added modulo 256, e.g. key 0
            // and index 5 add 130, turning 200 into 74. With headerSkip 0, as after a version 1
            // header, the header bytes are transformed too.
            if (scrambled && (currentPosition <= 1024 + headerSkip)) {
                ch = (ch + (int)((((currentPosition - 1 - headerSkip) + key) * 26) % 131)) % 256;
            }
        }
		return ch;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException, NullPointerException, IndexOutOfBoundsException {
		int tmp;
		int all = 0;
		Chunk ci;

		if (len == 0) {
			return 0;
		}
		if (currentChunkIndex < 0) {
			return -1;
		}
		if (currentChunkIndex >= chunks.size()) {
			return -1;
		}
		
		// The first 1024 bytes after the header go through read() for descrambling
		if (currentPosition < 1024 + headerSkip) {
			// E.g. headerSkip 44, currentPosition 44, len 4096: m is 1024, so read() supplies 1024
			// bytes and the chunk readers supply the other 3072.
			int m = (int)Math.min(1024 + headerSkip - currentPosition, len);
			int i = 0;
			
			while (i < m) {
				tmp = read();
				if (tmp == -1) {
                    // Returns the count read so far, or -1 when the end is hit at once.
                    return (i > 0) ? i : -1;
				}
				b[off] = (byte)tmp;
                off++;
                i++;
			}
			all += i;
            len -= i;
            if (len == 0) {
                return all;
            }
		}

		for (;;) {
			int lenmax;

			if (len <= 0) {
				return all;
			}
			if (currentChunkIndex >= chunks.size()) {
				return (all > 0) ? all : -1;
			}

			
			ci = chunks.get(currentChunkIndex);
			// read() leaves a chunk it has just finished as the current one
			if (currentPosition >= ci.ends) {
				currentChunkIndex++;
				continue;
			}
			// Each call is capped at 512 KiB and at the chunk's end, so it never crosses into the
			// next chunk.
			lenmax = (int)Math.min((long)(512 * 1024), ci.ends - currentPosition);
			try {
				int m = Math.min(lenmax, len);
				tmp = ci.reader.read(b, off, m);
				if (tmp > 0) {
					all += tmp;
					currentPosition += tmp;
                    off += tmp;
                    len -= tmp;
					// Moving on here keeps currentChunkIndex on the chunk that holds the next
					// byte.
					if (currentPosition >= ci.ends) {
						currentChunkIndex++;
					}
				} else {
					// A zero or -1 result still returns the bytes already counted in all.
					return (all > 0) ? all : tmp;
				}
			} catch (Exception e) {
				// An exception from a reader is logged and turned into a -1 result.
				e.fillInStackTrace();
				StackTraceElement[] elem = e.getStackTrace();
				FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "read(byte[] b, int off, int len) " + e.toString());
				for (int i = 0; i < elem.length; i++) {
					FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "read(byte[] b, int off, int len) " + elem[i].toString());
				}

				return -1;
			}
		}
	}
	
	@Override
	public long skip(long n) throws IOException {
		if (n == 0) {
			return 0;
		}
		FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Skipping " + Long.toString(n) + " bytes from position " + Long.toString(currentPosition));
		if (currentPosition + n >= totalSize) {
			if (currentPosition >= totalSize) {
				return 0;
			}
			n = totalSize - currentPosition;
			currentPosition = totalSize;
			// An index past the list makes both read methods return -1 at once.
			currentChunkIndex = chunks.size() + 1;
			FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Current position " + Long.toString(currentPosition) + " bytes / " + Integer.toString(currentChunkIndex));
			return n;
		}
		
		long goal = currentPosition + n;
        // goal is clamped to headerSkip, so a backward skip never lands inside the header.
        goal = Math.max(goal, headerSkip);
        currentChunkIndex = -1;

		for (int i = 0; i < chunks.size(); i++) {
			Chunk chunk = chunks.get(i);
			
			// Every chunk starting at or before goal is reopened, and on a backward skip every
			// chunk is, so each reader used later starts from a known point. On a forward skip,
			// later chunks keep their readers.
			if ((chunk.starts <= goal) || (n < 0)) {
				if (chunk.reader != null) {
					try {
						chunk.reader.close();
					} catch (IOException e) {
						// who cares?
					}
					chunk.reader = null;
				}
				chunk.reader = new BufferedInputStream(new FileInputStream(chunk.f));
				// The last chunk starting at or before goal becomes current, and only it is
				// skipped forward. A chunk ending exactly at goal gives way to the next one, which
				// starts there.
				if (chunk.starts <= goal) {
                    currentChunkIndex = i;
					if (goal < chunk.ends)
					{
						long jump = chunk.reader.skip(goal - chunk.starts);
						FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Setting point to #" + Long.toString(jump) + " in chunk #" + Integer.toString(currentChunkIndex));
					}
				}
				chunks.set(i, chunk);
			}
		}
		// currentPosition jumps straight to goal, and the value returned is n itself.
		currentPosition = goal;
		return n;
	}
}
