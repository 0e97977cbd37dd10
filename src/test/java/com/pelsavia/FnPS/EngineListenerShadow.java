package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * The native engine's end of CPPMediaPlayerListener, for tests that drive the players as the engine
 * does (register with {@code @Config(shadows = EngineListenerShadow.class)}). Records, per native
 * pointer, the states, video sizes, frames and audio source requests the players hand over; each
 * request gets the next source ID (0, 1, 2...), or -1 while {@link #refuseAudioSources} is set.
 * Thread-safe, as players report from their own threads; call {@link #reset()} before each test.
 */
@Implements(CPPMediaPlayerListener.class)
public class EngineListenerShadow {
    public record Size(int width, int height) {}

    public record Frame(SurfaceTexture texture, int position) {}

    public record AudioSourceRequest(int sourceTypeAndLocalization, int sourceID) {}

    /**
     * player is the native pointer, so tests sharing the one list can filter out their own events.
     */
    private record Event(long player, Object what) {}

    /**
     * Players add from their own threads while a test streams over the list. Copy-on-write lets
     * both run without ConcurrentModificationException.
     */
    private static final List<Event> events = new CopyOnWriteArrayList<>();
    /**
     * Touched only under the class lock, in nativeCreateAudioSourceID and reset.
     */
    private static int nextSourceID = 0;
    /**
     * volatile, so a value the test sets is seen on the players' threads.
     */
    public static volatile boolean refuseAudioSources = false;

    @Implementation
    protected static void playerStateChanged(long nativePtr, int state) {
        events.add(new Event(nativePtr, state));
    }

    @Implementation
    protected static void videoSizeChanged(long nativePtr, int width, int height) {
        events.add(new Event(nativePtr, new Size(width, height)));
    }

    @Implementation
    protected static void wrapperFrameAvailable(long nativePtr, SurfaceTexture surfaceTexture, int position) {
        events.add(new Event(nativePtr, new Frame(surfaceTexture, position)));
    }

    @Implementation
    protected static synchronized int nativeCreateAudioSourceID(long nativePtr, int sourceTypeAndLocalization) {
        // A refused request uses no ID; the next accepted one gets the next number.
        int id = refuseAudioSources ? -1 : nextSourceID++;
        events.add(new Event(nativePtr, new AudioSourceRequest(sourceTypeAndLocalization, id)));
        return id;
    }

    @Implementation
    protected static void nativeAllAudioSourcesCreated(long nativePtr) {
        // Recorded as a String. allAudioSourcesCreated counts Strings, so no other event may be
        // one.
        events.add(new Event(nativePtr, "allAudioSourcesCreated"));
    }

    /** What the player reported, in order, of the given kind (Integer for states). */
    public static <T> List<T> of(long player, Class<T> kind) {
        // Other payloads are records or a String, so Integer matches only states.
        return events.stream().filter(e -> e.player == player && kind.isInstance(e.what))
                .map(e -> kind.cast(e.what)).collect(Collectors.toList());
    }

    public static List<Integer> states(long player) {
        return of(player, Integer.class);
    }

    public static List<Frame> frames(long player) {
        return of(player, Frame.class);
    }

    /** How many times the player said all its audio sources were created. */
    public static int allAudioSourcesCreated(long player) {
        return of(player, String.class).size();
    }

    public static synchronized void reset() {
        events.clear();
        nextSourceID = 0;
        refuseAudioSources = false;
    }
}
