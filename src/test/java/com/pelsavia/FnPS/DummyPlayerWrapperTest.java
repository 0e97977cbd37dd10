package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelsavia.FnPS.EngineListenerShadow.Frame;
import com.pelsavia.FnPS.EngineListenerShadow.Size;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.IntPredicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 19: the engine drives DummyPlayerWrapper, whose frames come from its own timer thread (16 ms
 * per tick, in real time), and reads what it reports through CPPMediaPlayerListener.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineListenerShadow.class)
public class DummyPlayerWrapperTest {
    /**
     * Native pointer under which the shadow files this test's events.
     */
    private static final long PTR = 0x19;
    private final SurfaceTexture texture = new SurfaceTexture(0);

    @Before
    public void clearEngine() {
        // The shadow's events are static and would otherwise carry over from earlier tests.
        EngineListenerShadow.reset();
    }

    private DummyPlayerWrapper newPlayer() {
        Context context = RuntimeEnvironment.getApplication();
        DummyPlayerWrapper player = new DummyPlayerWrapper(PTR, context, new Handler(Looper.getMainLooper()));
        player.setContentUri(Uri.parse("file:///sdcard/movie.mp4"));
        player.attachToSurface(texture);
        return player;
    }

    /** Waits until the last frame that reached the engine has a position that passes. */
    private static Frame awaitFrame(IntPredicate position) throws InterruptedException {
        // Frames come from the timer thread, so this polls up to 500 times 10 ms, about 5 seconds,
        // before failing.
        for (int i = 0; i < 500; i++) {
            List<Frame> frames = EngineListenerShadow.frames(PTR);
            Frame last = frames.isEmpty() ? null : frames.get(frames.size() - 1);
            if (last != null && position.test(last.position())) return last;
            Thread.sleep(10);
        }
        throw new AssertionError("no such frame: " + EngineListenerShadow.frames(PTR));
    }

    // Job 19: ready on initialize; playing, the 3440x1536 size and frames on the attached texture
    // with a position that advances; seek moves it; pause stops it; release.
    @Test
    public void initializePlaySeekPauseRelease() throws Exception {
        DummyPlayerWrapper player = newPlayer();
        player.initialize();
        assertEquals(List.of(1), EngineListenerShadow.states(PTR));

        player.startMovie();
        assertEquals(List.of(1, 3), EngineListenerShadow.states(PTR));
        assertEquals(List.of(new Size(3440, 1536)), EngineListenerShadow.of(PTR, Size.class));
        Frame first = awaitFrame(p -> p > 0);
        // A position more than 32 ms past the first is at least two 16 ms ticks later, which shows
        // the position advances.
        Frame later = awaitFrame(p -> p > first.position() + 32);
        assertEquals(texture, later.texture());
        // update() reads the position no earlier than the last frame reported.
        assertTrue(player.update() >= later.position());

        player.seekTo(60_000);
        awaitFrame(p -> p >= 60_000);

        player.setPlayWhenReady(false);
        assertEquals(List.of(1, 3, 1), EngineListenerShadow.states(PTR));
        Thread.sleep(50); // a tick already running may still end
        // Once paused, the position must not move over the next 100 ms.
        int paused = player.getCurrentPosition();
        Thread.sleep(100);
        assertEquals(paused, player.getCurrentPosition());

        player.release();
        assertEquals(List.of(1, 3, 1, 0), EngineListenerShadow.states(PTR));
        // After release the position reads 0.
        assertEquals(0, player.getCurrentPosition());
    }

    // A play request made before initialize starts playing on initialize; resuming after a pause
    // announces no second video size.
    @Test
    public void playRequestedBeforeInitializeAndResume() throws Exception {
        DummyPlayerWrapper player = newPlayer();
        player.setPlayWhenReady(true);
        // Before initialize no state is reported; the play request is held.
        assertEquals(List.of(), EngineListenerShadow.states(PTR));
        player.initialize();
        assertEquals(List.of(1, 3), EngineListenerShadow.states(PTR));
        awaitFrame(p -> p > 0);

        player.setPlayWhenReady(false);
        // Resuming reports playing again, but the video size is announced only once.
        player.startMovie();
        assertEquals(List.of(1, 3, 1, 3), EngineListenerShadow.states(PTR));
        assertEquals(1, EngineListenerShadow.of(PTR, Size.class).size());
        player.release();
    }

    // A pause ends the timer's thread.
    @Test
    public void pauseEndsTheTimerThread() throws Exception {
        AtomicReference<Thread> ticker = new AtomicReference<>();
        // onFrameAvailable is overridden to capture the thread that runs the ticks.
        DummyPlayerWrapper player = new DummyPlayerWrapper(PTR, RuntimeEnvironment.getApplication(), null) {
            @Override
            public void onFrameAvailable() {
                ticker.set(Thread.currentThread());
            }
        };
        player.initialize();
        player.startMovie();
        while (ticker.get() == null) Thread.sleep(10);
        player.setPlayWhenReady(false);
        // The first tick has set ticker by now, so the thread joined is the timer's.
        Thread thread = ticker.get();
        // The join is bounded at 1 s, so a thread that never ends fails the assertion instead of
        // hanging the test.
        thread.join(1000);
        assertFalse(thread.isAlive());
    }
}
