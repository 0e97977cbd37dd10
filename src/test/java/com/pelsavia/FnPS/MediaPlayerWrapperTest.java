package com.pelsavia.FnPS;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;

import com.pelsavia.FnPS.EngineListenerShadow.Frame;
import com.pelsavia.FnPS.EngineListenerShadow.Size;
import com.pelsavia.FnPS.mediaplayer.SplittenDataSource;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Job 20: the engine drives MediaPlayerWrapper over Robolectric's MediaPlayer, which plays what the
 * test registers per data source (10 s long); the test delivers frames into the SurfaceTexture as
 * Android would and reads the engine's side through EngineListenerShadow.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineListenerShadow.class, MediaPlayerWrapperTest.ReadingMediaPlayer.class})
public class MediaPlayerWrapperTest {
    // 4 bytes of "FnPC", an 8-byte version and an 8-byte metaInfo make 4 + 8 + 8 = 20. metaInfo
    // holds 20, so the movie starts right after the header.
    private static final int HEADER = 20; // "FnPC", version 1, metaInfo: where the movie starts

    /** Android's MediaPlayer reads a MediaDataSource; this one keeps what it served. */
    @Implements(MediaPlayer.class)
    public static class ReadingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static because each player has its own shadow; after the loop it holds the last
         * MediaDataSource read.
         */
        static byte[] served;

        @Implementation
        @Override
        protected void setDataSource(MediaDataSource source) throws IOException {
            // The int cast holds because the test files are only a few thousand bytes.
            served = new byte[(int) source.getSize()];
            source.readAt(0, served, 0, served.length);
            super.setDataSource(source);
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context context = RuntimeEnvironment.getApplication();
    private final byte[] movie = new byte[3000];
    private MediaPlayer lastPlayer;

    @Before
    public void setUp() {
        EngineListenerShadow.reset();
        // The pattern has a period of 256, so a read shifted by 20 or by 1000 bytes gives other
        // bytes and fails the comparison.
        for (int i = 0; i < movie.length; i++) movie[i] = (byte) (i * 7 + 1);
        // Keeps the MediaPlayer the wrapper creates, which onVideoSizeChanged must be given.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = player);
    }

    private Uri write(String name, byte[] bytes) throws IOException {
        File file = new File(tmp.getRoot(), name);
        Files.write(file.toPath(), bytes);
        return Uri.fromFile(file);
    }

    private Uri plainFile(MediaInfo info) throws IOException {
        Uri uri = write("plain.mp4", movie);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
        return uri;
    }

    private MediaPlayerWrapper newWrapper(long ptr, Uri uri, SurfaceTexture texture) {
        MediaPlayerWrapper wrapper = new MediaPlayerWrapper(ptr, context, new Handler(getMainLooper()));
        wrapper.setContentUri(uri);
        wrapper.attachToSurface(texture);
        return wrapper;
    }

    /** What Android does when a frame reaches the texture: its listener runs on the looper. */
    private static void frameArrives(SurfaceTexture texture) {
        // This is the private static method Android's native code calls per frame. It is reached
        // by name, so a rename fails at run time.
        ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        shadowOf(getMainLooper()).idle();
    }

    // Job 20: a plain file, a version-1 scrambled file (played from metaInfo on) and a split file
    // (through SplittenDataSource) each become ready, play into the texture, seek while playing,
    // complete and are released.
    @Test
    public void plainScrambledAndSplitFilesPlay() throws IOException {
        MediaInfo info = new MediaInfo(10_000, 0);
        Uri plain = plainFile(info);
        // 4 + 8 + 8 header bytes plus 3000 movie bytes: 3020 in all.
        Uri scrambled = write("scrambled.mp4", ByteBuffer.allocate(HEADER + movie.length)
                .put("FnPC".getBytes()).putLong(1).putLong(HEADER).put(movie).array());
        // A descriptor closed before it reaches the player matches no media: error (2).
        DataSource.setFileDescriptorTransform((fd, offset) -> (fd.valid() ? "descriptor from " : "closed ") + offset);
        // The scrambled file's media is registered under the key that its descriptor, opened at
        // offset 20, maps to.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("descriptor from " + HEADER), info);
        Uri split = write("split.mp4", Arrays.copyOf(movie, 1000));
        write("split.mp4_1", Arrays.copyOfRange(movie, 1000, movie.length));
        // Opened only to get the key, and closed at once.
        try (SplittenDataSource any = new SplittenDataSource(split.getPath(), true)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(any), info); // one key for all
        }

        Uri[] uris = {plain, scrambled, split};
        for (int i = 0; i < uris.length; i++) {
            // A pointer per file keeps each file's records apart: 0x20, 0x21 and 0x22.
            long ptr = 0x20 + i;
            SurfaceTexture texture = new SurfaceTexture(i);
            MediaPlayerWrapper wrapper = newWrapper(ptr, uris[i], texture);
            wrapper.initialize();
            shadowOf(getMainLooper()).idle();
            assertEquals(uris[i].toString(), List.of(1), EngineListenerShadow.states(ptr));

            wrapper.startMovie();
            wrapper.onVideoSizeChanged(lastPlayer, 3840, 1920);
            // One second of playing puts the frame at 1000 ms.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
            frameArrives(texture);
            assertEquals(1000, wrapper.update());
            wrapper.seekTo(6000);
            // 6000 + 4000 ms reaches the 10_000 ms end, so the movie completes before release.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(4000));
            wrapper.release();

            assertEquals(uris[i].toString(), List.of(1, 3, 3, 5, 4, 0), EngineListenerShadow.states(ptr));
            assertEquals(List.of(new Size(3840, 1920)), EngineListenerShadow.of(ptr, Size.class));
            assertEquals(List.of(new Frame(texture, 1000), new Frame(texture, 6000)), EngineListenerShadow.frames(ptr));
        }
        // Only the split file goes through a MediaDataSource. Its parts of 1000 and 2000 bytes
        // must join to the whole movie.
        assertArrayEquals(movie, ReadingMediaPlayer.served);
    }

    // Errors: one while playing (then completion, as the wrapper leaves it unhandled) and a file
    // the player refuses at initialize, which can still be released.
    @Test
    public void errorsReachTheEngine() throws IOException {
        MediaInfo info = new MediaInfo(10_000, 0);
        // Fires 2000 ms into playing, which the idleFor below reaches.
        info.scheduleErrorAtOffset(2000, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        MediaPlayerWrapper wrapper = newWrapper(1, plainFile(info), new SurfaceTexture(0));
        wrapper.initialize();
        shadowOf(getMainLooper()).idle();
        wrapper.startMovie();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        wrapper.release();
        assertEquals(List.of(1, 3, 2, 4, 0), EngineListenerShadow.states(1));

        Uri refused = write("refused.mp4", movie);
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, refused), new IOException("unsupported"));
        wrapper = newWrapper(2, refused, new SurfaceTexture(0));
        // No idle here, because the refusal is reported during initialize itself.
        wrapper.initialize();
        wrapper.release();
        assertEquals(List.of(2, 0), EngineListenerShadow.states(2));
    }

    // Play asked for before initialize: the player starts once prepared, and its first frame makes
    // it ready (1) and playing (3); a pause reports ready again; release after detaching the texture.
    @Test
    public void playRequestedBeforeInitializeStartsOnFirstFrame() throws IOException {
        SurfaceTexture texture = new SurfaceTexture(0);
        MediaPlayerWrapper wrapper = newWrapper(1, plainFile(new MediaInfo(10_000, 0)), texture);
        wrapper.setPlayWhenReady(true);
        wrapper.initialize();
        shadowOf(getMainLooper()).idle();
        // Prepared and told to play, yet nothing is reported before the first frame.
        assertEquals(List.of(), EngineListenerShadow.states(1));

        frameArrives(texture);
        wrapper.setPlayWhenReady(false);
        wrapper.detachFromSurface();
        wrapper.release();
        assertEquals(List.of(1, 3, 1, 0), EngineListenerShadow.states(1));
        // The single frame arrives at position 0.
        assertEquals(List.of(new Frame(texture, 0)), EngineListenerShadow.frames(1));
    }
}
