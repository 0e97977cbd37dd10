package com.pelsavia.FnPS.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

/** Jobs 17-18: split and scrambled files read as one stream, as data sources, and over the local server. */
@RunWith(RobolectricTestRunner.class)
public class SplittenFilesTest {
    private static final int N = 3000;
    /**
     * 4 magic bytes, an 8-byte version and four 8-byte key words: 4 + 8 + 32 = 44.
     */
    private static final int HEADER = 44;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final byte[] plain = new byte[N];

    {
        // Adding i / 256 shifts each 256-byte block, so the pattern does not repeat: plain[0] is 0
        // while plain[256] is 7937 cut to 8 bits, which is 1. A read at a wrong offset therefore
        // shows up.
        for (int i = 0; i < N; i++) plain[i] = (byte) (i * 31 + i / 256);
    }

    /**
     * Writes plain as a version-0 file ("FnPC", version, four key words whose low 24 bits add up to
     * the key; the 1024 bytes after it shifted down by ((i + key) * 26) % 131), split into chunks
     * of the given raw sizes, the last one taking the rest.
     */
    private String writeScrambledSplitFile(String name, int... chunkSizes) throws IOException {
        long[] words = {0x7700000000123456L, 0x0102030405060708L, 0x00000000000000ffL, 0x7fffffffff000001L};
        long key = 0;
        ByteBuffer raw = ByteBuffer.allocate(HEADER + N);
        raw.put("FnPC".getBytes()).putLong(0);
        for (long w : words) {
            raw.putLong(w);
            // Only the low 24 bits of each word count toward the key, so the high bits of the
            // first and last words are dropped and the key stays non-negative.
            key += w & 0xffffff;
        }
        for (int i = 0; i < N; i++)
            raw.put((byte) (i < 1024 ? plain[i] - ((i + key) * 26) % 131 : plain[i]));
        return writeChunks(name, raw.array(), chunkSizes);
    }

    private String writeChunks(String name, byte[] raw, int... chunkSizes) throws IOException {
        File base = new File(tmp.getRoot(), name);
        int from = 0;
        // The loop runs once more than there are sizes: chunk 0 is the base path, then base_1,
        // base_2 and so on. For 500 and 568 over 3044 raw bytes it writes 0-500, 500-1068 and
        // 1068-3044; with no sizes it writes one whole file.
        for (int c = 0; c <= chunkSizes.length; c++) {
            int to = c < chunkSizes.length ? from + chunkSizes[c] : raw.length;
            Files.write(new File(base.getPath() + (c == 0 ? "" : "_" + c)).toPath(), Arrays.copyOfRange(raw, from, to));
            from = to;
        }
        return base.getPath();
    }

    private static byte[] readToEnd(InputStream in, int bufferSize) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[bufferSize];
        for (int n, calls = 0; (n = in.read(b, 0, b.length)) != -1; ) {
            // A read that never returns -1, for example one that keeps returning 0, fails here
            // instead of looping forever.
            if (++calls > 1000) fail("read never reaches the end");
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    // Job 17: a scrambled file split in three (borders inside the descrambled part and exactly at
    // its end) reads back as the plain bytes, through the stream and through SplittenDataSource.
    @Test
    public void splitScrambledFileReadsAsOnePlainStream() throws Exception {
        // The raw borders at 500 and 1068 fall at data offsets 456 and 1024, so one lies inside
        // the scrambled part and one at its exact end.
        String path = writeScrambledSplitFile("movie.mp4", 500, 568);
        SplittenFileInputStream in = new SplittenFileInputStream(path, true);
        assertFalse(in.isNormalFile());
        assertEquals(0, in.scrambledVersion());
        assertEquals(N, in.length());
        assertArrayEquals(plain, readToEnd(in, 4096));

        SplittenDataSource ds = new SplittenDataSource(new SplittenFileInputStream(path, true));
        assertEquals(N, ds.getSize());
        byte[] b = new byte[200];
        assertEquals(200, ds.readAt(1900, b, 0, 200));
        assertArrayEquals(Arrays.copyOfRange(plain, 1900, 2100), b);
        // Reading backwards from 1900 to 400 crosses the border at data offset 456; a read at N -
        // 100 returns only the 100 bytes that remain, and a read at N returns -1.
        assertEquals(200, ds.readAt(400, b, 0, 200));
        assertArrayEquals(Arrays.copyOfRange(plain, 400, 600), b);
        assertEquals(100, ds.readAt(N - 100, b, 0, 200));
        assertArrayEquals(Arrays.copyOfRange(plain, N - 100, N), Arrays.copyOf(b, 100));
        assertEquals(-1, ds.readAt(N, b, 0, 200));
        ds.close();
    }

    // skip stops at the data start going back and at the end going forward, where reads then end.
    @Test
    public void skipStopsAtTheDataStartAndTheEnd() throws Exception {
        SplittenFileInputStream in = new SplittenFileInputStream(writeScrambledSplitFile("m", 1000, 1000), true);
        // Trace: skip(2500) lands at 2500 and the read moves to 2501; skip(-5000) stops at 0;
        // after one read at 1, skip(10000) moves only 2999 bytes, to N.
        assertEquals(2500, in.skip(2500));
        assertEquals(plain[2500] & 0xff, in.read());
        in.skip(-5000);
        assertEquals(0, in.getCurrentPosition());
        assertEquals(plain[0] & 0xff, in.read());
        assertEquals(N - 1, in.skip(10000));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[10], 0, 10));
        in.close();
    }

    // A version-1 header gives its metaInfo; a file without header is a normal file, and
    // FileDataSource serves it, backwards too; closing it closes the file; a missing file is
    // reported as an IOException.
    @Test
    public void headerVersionsAndPlainFiles() throws Exception {
        // Magic, version 1, then 20, which is read back as metaInfo; the rest of the 100 bytes is
        // zero.
        byte[] v1 = ByteBuffer.allocate(100).put("FnPC".getBytes()).putLong(1).putLong(20).array();
        SplittenFileInputStream in = new SplittenFileInputStream(writeChunks("v1.mp4", v1), true);
        assertFalse(in.isNormalFile());
        assertEquals(1, in.scrambledVersion());
        assertEquals(20, in.metaInfo());
        in.close();

        String path = writeChunks("plain.mp4", plain);
        in = new SplittenFileInputStream(path, true);
        assertTrue(in.isNormalFile());
        assertEquals(-1, in.scrambledVersion());
        // A 1000-byte buffer needs three full reads before reaching -1.
        assertArrayEquals(plain, readToEnd(in, 1000));
        in.close();

        FileDataSource fds = new FileDataSource(path);
        assertEquals(N, fds.getSize());
        byte[] b = new byte[100];
        assertEquals(100, fds.readAt(2000, b, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(plain, 2000, 2100), b);
        assertEquals(100, fds.readAt(100, b, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(plain, 100, 200), b);
        assertEquals(-1, fds.readAt(N, b, 0, 100));
        assertEquals(1, fds.readAt(N - 1, b, 0, 100));
        assertEquals(plain[N - 1], b[0]);
        // The private field is read through reflection so the test can check that close
        // invalidates the file's descriptor.
        Field fis = FileDataSource.class.getDeclaredField("fis");
        fis.setAccessible(true);
        FileDescriptor fd = ((FileInputStream) fis.get(fds)).getFD();
        fds.close();
        assertFalse(fd.valid());
        // The lambda covers both the constructor and getSize, so either one may throw.
        assertThrows(IOException.class, () -> new FileDataSource(path + "x").getSize());
    }

    private static HttpURLConnection get(String url, String range) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The connection is not opened yet, so a caller can still switch the method to HEAD.
        if (range != null) c.setRequestProperty("Range", range);
        return c;
    }

    // Job 18: the split file served whole and by range on 127.0.0.1, and nothing after stop().
    @Test
    public void serverServesSplitFileUntilStopped() throws Exception {
        String path = writeScrambledSplitFile("movie.mp4", 1000, 1000);
        LocalFileStreamingServer server = new LocalFileStreamingServer(path, path);
        server.init("127.0.0.1");
        server.start();
        assertTrue(server.isRunning());
        String url = server.getFileUrl();
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/movie\\.mp4"));

        HttpURLConnection c = get(url, null);
        assertEquals(200, c.getResponseCode());
        assertEquals(N, c.getContentLengthLong());
        assertEquals("video/mp4", c.getContentType());
        assertArrayEquals(plain, c.getInputStream().readAllBytes());

        // 900-2099 is inclusive, 1200 bytes, and crosses the raw chunk borders at data offsets 956
        // and 1956.
        c = get(url, "bytes=900-2099");
        assertEquals(206, c.getResponseCode());
        assertEquals("bytes 900-2099/" + N, c.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(plain, 900, 2100), c.getInputStream().readAllBytes());

        server.stop();
        assertFalse(server.isRunning());
        try {
            get(url, null).getResponseCode();
            fail("served after stop()");
        } catch (IOException expected) {
        }
    }

    // Open and suffix ranges, a range past the end (416), another path (404) and HEAD.
    @Test
    public void serverRangeRulesAndOtherRequests() throws Exception {
        LocalFileStreamingServer server = new LocalFileStreamingServer(writeScrambledSplitFile("m", 1000), "m");
        server.init("127.0.0.1");
        server.start();
        String url = server.getFileUrl();
        try {
            // An open range from 2900 returns the last 100 bytes; the suffix range -50 returns the
            // last 50.
            assertArrayEquals(Arrays.copyOfRange(plain, 2900, N), get(url, "bytes=2900-").getInputStream().readAllBytes());
            assertArrayEquals(Arrays.copyOfRange(plain, N - 50, N), get(url, "bytes=-50").getInputStream().readAllBytes());
            // The start N is one past the last index, so the server answers 416 with the total
            // size.
            HttpURLConnection c = get(url, "bytes=" + N + "-");
            assertEquals(416, c.getResponseCode());
            assertEquals("bytes */" + N, c.getHeaderField("Content-Range"));
            assertEquals(404, get(url + "x", null).getResponseCode());
            c = get(url, "bytes=10-19");
            c.setRequestMethod("HEAD");
            assertEquals(206, c.getResponseCode());
            // The 10 is the length of the inclusive range 10-19, even though HEAD sends no body.
            assertEquals(10, c.getContentLengthLong());
        } finally {
            server.stop();
        }
    }
}
