package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelsavia.FnPS.EngineListenerShadow.AudioSourceRequest;
import com.pelsavia.FnPS.EngineListenerShadow.Frame;
import com.pelsavia.FnPS.EngineListenerShadow.Size;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 21: the engine drives ExoPlayerWrapper (ExoPlayer 1 stand-in, synchronous) on its own
 * handler thread and reads what reaches it through CPPMediaPlayerListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineListenerShadow.class)
public class ExoPlayerWrapperTest {
    /**
     * The tracks are registered under this exact string and the wrapper is given the same URI, so
     * the two must stay equal or the extractor finds nothing.
     */
    static final String MOVIE = "file:///sdcard/fnps/movie.mp4";
    /**
     * Every record the test reads back from EngineListenerShadow is looked up under this value, so
     * the wrapper must be built with it.
     */
    private static final long PTR = 0x21;
    private HandlerThread engineThread;

    /** Android's extractor throws on media it cannot read; Robolectric's finds no tracks instead. */
    @Implements(MediaExtractor.class)
    public static class UnreadableMediaExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            throw sneaky(new IOException("unreadable " + path));
        }

        /**
         * The unchecked cast erases to Throwable, so the IOException leaves setDataSource although
         * the override declares no checked exception. The RuntimeException return type only lets
         * the caller write throw; the method never returns.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneaky(Throwable t) throws T {
            throw (T) t;
        }
    }

    /** A 60 s 3840x1920 video track followed by stereo audio tracks, as MediaExtractor reads them. */
    static void addMovie(String uri, int audioTracks) {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 3840, 1920);
        // KEY_DURATION is in microseconds: 60_000_000 is 60 s, the 60_000 ms that a seek past the
        // end is clamped to.
        video.setLong(MediaFormat.KEY_DURATION, 60_000_000L);
        // The video track is added first, so the audio tracks come after it in extractor order,
        // which is the order their sources are requested in.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri), video, new byte[0]);
        for (int i = 0; i < audioTracks; i++) {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri),
                    MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[0]);
        }
    }

    @Before
    public void setUp() {
        EngineListenerShadow.reset();
        // A fresh thread per test keeps tasks queued by one test from running in the next.
        engineThread = new HandlerThread("engine");
        engineThread.start();
    }

    @After
    public void tearDown() {
        engineThread.quitSafely();
    }

    /** The engine thread is paused: it runs only when the test lets it. */
    private ExoPlayerWrapper newPlayer() {
        // Paused before the wrapper is built, so whatever its constructor and setters post stays
        // queued until idle() or runOneTask().
        shadowOf(engineThread.getLooper()).pause();
        ExoPlayerWrapper player = new ExoPlayerWrapper(PTR, RuntimeEnvironment.getApplication(),
                new Handler(engineThread.getLooper()));
        player.setContentUri(Uri.parse(MOVIE));
        player.attachToSurface(new SurfaceTexture(0));
        return player;
    }

    private ExoPlayerWrapper initialize() {
        ExoPlayerWrapper player = newPlayer();
        player.initialize();
        // Runs every queued task, including the setup and the wait for ready, so the player comes
        // back ready.
        shadowOf(engineThread.getLooper()).idle();
        return player;
    }

    /** Runs the engine thread up to the video size, which posts the wait for ready. */
    static void runToVideoSize(Looper engine, long ptr) {
        // Stops as soon as the size is recorded, which leaves the posted wait for ready still
        // queued. The idle check ends the loop if the size never comes.
        while (EngineListenerShadow.of(ptr, Size.class).isEmpty() && !shadowOf(engine).isIdle()) {
            shadowOf(engine).runOneTask();
        }
    }

    // Job 21: a renderer per track, one audio source per audio track with getMediaInformation's
    // track IDs, then all-created; ready on the video size; play; a seek past the end is clamped to
    // the duration; release.
    @Test
    public void initializeReadyPlaySeekRelease() {
        addMovie(MOVIE, 2);
        ExoPlayerWrapper player = initialize();
        // One request per audio track, in track order, with the engine granting 0 and then 1.
        assertEquals(List.of(new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_FRONT, 0),
                        new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_BACK, 1)),
                EngineListenerShadow.of(PTR, AudioSourceRequest.class));
        // Reported once, and only after both requests.
        assertEquals(1, EngineListenerShadow.allAudioSourcesCreated(PTR));
        assertEquals(List.of(new Size(3840, 1920)), EngineListenerShadow.of(PTR, Size.class));
        assertEquals(List.of(1), EngineListenerShadow.states(PTR));

        player.startMovie();
        assertTrue(player.isPlaying());
        assertEquals(List.of(1, 3), EngineListenerShadow.states(PTR));

        // 75_000 ms lies past the 60_000 ms duration.
        player.seekTo(75_000);
        assertEquals(60_000, player.getCurrentPosition());
        List<Frame> frames = EngineListenerShadow.frames(PTR);
        // The last frame the engine received already carries the clamped position.
        assertEquals(60_000, frames.get(frames.size() - 1).position());
        assertEquals(List.of(1, 3, 5), EngineListenerShadow.states(PTR));

        player.release();
        List<Integer> states = EngineListenerShadow.states(PTR);
        // The stand-in tells its stop at once, before the wrapper drops the player: a second 0.
        assertEquals(Set.of(0), new HashSet<>(states.subList(3, states.size())));
    }

    // Media the extractor cannot read gives error (2) and no player, hence no audio source.
    @Test
    @Config(shadows = UnreadableMediaExtractor.class)
    public void unreadableMediaGivesError() {
        initialize();
        assertEquals(List.of(2), EngineListenerShadow.states(PTR));
        assertEquals(0, EngineListenerShadow.of(PTR, AudioSourceRequest.class).size());
    }

    // Play asked for before the engine thread runs the setup: it plays once ready. A new video size
    // while playing leaves the position.
    @Test
    public void playAskedBeforeSetupAndSizeChangeWhilePlaying() {
        addMovie(MOVIE, 2);
        ExoPlayerWrapper player = newPlayer();
        player.initialize();
        // Play is asked for while the setup is still queued on the paused thread.
        player.startMovie();
        shadowOf(engineThread.getLooper()).idle();
        assertTrue(player.isPlaying());
        // With play already asked for, only 3 is reported, never a separate 1.
        assertEquals(List.of(3), EngineListenerShadow.states(PTR));

        player.seekTo(30_000);
        // Sent after a seek; the position must survive the handling queued on the engine thread.
        player.onVideoSizeChanged(1920, 960, 1f);
        shadowOf(engineThread.getLooper()).idle();
        assertEquals(30_000, player.getCurrentPosition());
    }

    // Released while waiting for ready: the wait ends quietly on the engine thread.
    @Test
    public void releaseWhileWaitingForReady() {
        addMovie(MOVIE, 2);
        ExoPlayerWrapper player = newPlayer();
        player.initialize();
        // Stops between the video size and the queued wait for ready, so release lands while that
        // wait is pending.
        runToVideoSize(engineThread.getLooper(), PTR);
        player.release();
        shadowOf(engineThread.getLooper()).idle();
        // Only 0s: once released, the pending wait reports neither ready nor error.
        assertEquals(Set.of(0), new HashSet<>(EngineListenerShadow.states(PTR)));
    }

    // Media with audio alone: no video renderer, no error.
    @Test
    public void audioOnlyMediaGivesNoError() {
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(MOVIE),
                MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2), new byte[0]);
        initialize();
        // Nothing at all: there is no error, and no ready either, since ready waits on a video
        // size this media never gives.
        assertEquals(List.of(), EngineListenerShadow.states(PTR));
    }
}
