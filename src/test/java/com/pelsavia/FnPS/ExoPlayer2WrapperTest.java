package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.pelsavia.FnPS.EngineListenerShadow.AudioSourceRequest;
import com.pelsavia.FnPS.EngineListenerShadow.Frame;
import com.pelsavia.FnPS.EngineListenerShadow.Size;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 22: the engine drives ExoPlayer2Wrapper (ExoPlayer 2 stand-in, whose listener events are
 * posted to the calling thread's looper) on its own handler thread.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineListenerShadow.class)
public class ExoPlayer2WrapperTest {
    private static final long PTR = 0x22;
    private HandlerThread engineThread;

    @Before
    public void setUp() {
        EngineListenerShadow.reset();
        engineThread = new HandlerThread("engine");
        engineThread.start();
    }

    @After
    public void tearDown() {
        // quitSafely lets messages already queued finish before the thread ends.
        engineThread.quitSafely();
    }

    /** Initializes as the engine does; idle() fails if the handler thread died of an exception. */
    private ExoPlayer2Wrapper initialize() {
        ExoPlayer2Wrapper player = newPlayer();
        player.initialize();
        // Runs everything initialize posted to the engine thread.
        shadowOf(engineThread.getLooper()).idle();
        return player;
    }

    /** The engine thread is paused: it runs only when the test lets it. */
    private ExoPlayer2Wrapper newPlayer() {
        // Paused before the player exists, so nothing it posts runs until the test idles the
        // looper.
        shadowOf(engineThread.getLooper()).pause();
        ExoPlayer2Wrapper player = new ExoPlayer2Wrapper(PTR, RuntimeEnvironment.getApplication(),
                new Handler(engineThread.getLooper()));
        player.setContentUri(Uri.parse(ExoPlayerWrapperTest.MOVIE));
        player.attachToSurface(new SurfaceTexture(0));
        return player;
    }

    private static List<Integer> statesAfterEvents() {
        // The player's listener events wait on the main looper; idling delivers them before states
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        return EngineListenerShadow.states(PTR);
    }

    // Job 22: an extractor source for a plain file; ExoPlayer2AudioProcessor hands one source per
    // audio track to the engine; ready on the video size; play on the player's own clock (the
    // unsynchronized audio renderer gives none); a seek past the end is clamped; release.
    @Test
    public void initializeReadyPlaySeekRelease() {
        // Two audio tracks give two sources, front and back, with IDs 0 and 1.
        ExoPlayerWrapperTest.addMovie(ExoPlayerWrapperTest.MOVIE, 2);
        ExoPlayer2Wrapper player = initialize();
        assertEquals(List.of(new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_FRONT, 0),
                        new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_BACK, 1)),
                EngineListenerShadow.of(PTR, AudioSourceRequest.class));
        // Told exactly once, after both sources exist.
        assertEquals(1, EngineListenerShadow.allAudioSourcesCreated(PTR));
        assertEquals(List.of(new Size(3840, 1920)), EngineListenerShadow.of(PTR, Size.class));
        assertEquals(List.of(1), EngineListenerShadow.states(PTR));

        player.startMovie();
        List<Integer> states = statesAfterEvents();
        assertEquals(3, (int) states.get(states.size() - 1));
        assertTrue(player.isPlaying());
        // Advances the main looper clock 2 s, and the player's own clock follows: 2000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2000, player.getCurrentPosition());

        // 75 000 lies past the end, so the last frame and the position are clamped to 60 000.
        player.seekTo(75_000);
        List<Frame> frames = EngineListenerShadow.frames(PTR);
        assertEquals(60_000, frames.get(frames.size() - 1).position());
        // Index states.size() is the first state reported after the ones seen at play.
        assertEquals(5, (int) EngineListenerShadow.states(PTR).get(states.size()));
        assertEquals(60_000, player.getCurrentPosition());

        player.release();
        states = statesAfterEvents();
        assertEquals(0, (int) states.get(states.size() - 1));
    }

    // Unreadable media: error (2), no player, and the handler thread goes on without an exception.
    @Test
    @Config(shadows = ExoPlayerWrapperTest.UnreadableMediaExtractor.class)
    public void unreadableMediaGivesError() {
        initialize();
        assertEquals(List.of(2), EngineListenerShadow.states(PTR));
        // An error means no audio sources are announced.
        assertEquals(0, EngineListenerShadow.allAudioSourcesCreated(PTR));
    }

    // Play asked for before the engine thread runs the setup: it plays once ready.
    @Test
    public void playAskedBeforeSetupPlaysWhenReady() {
        ExoPlayerWrapperTest.addMovie(ExoPlayerWrapperTest.MOVIE, 2);
        ExoPlayer2Wrapper player = newPlayer();
        player.initialize();
        // Asked before the engine thread has run setup; the request is kept until ready.
        player.startMovie();
        shadowOf(engineThread.getLooper()).idle();
        assertTrue(player.isPlaying());
        List<Integer> states = EngineListenerShadow.states(PTR);
        assertEquals(3, (int) states.get(states.size() - 1));
    }

    // Released while waiting for ready: the wait ends quietly on the engine thread.
    @Test
    public void releaseWhileWaitingForReady() {
        ExoPlayerWrapperTest.addMovie(ExoPlayerWrapperTest.MOVIE, 2);
        ExoPlayer2Wrapper player = newPlayer();
        player.initialize();
        // Runs the engine thread up to the video size, so the player is still waiting for ready.
        ExoPlayerWrapperTest.runToVideoSize(engineThread.getLooper(), PTR);
        player.release();
        shadowOf(engineThread.getLooper()).idle();
        // Only the release state appears, with neither ready nor error.
        assertEquals(List.of(0), statesAfterEvents());
    }
}
