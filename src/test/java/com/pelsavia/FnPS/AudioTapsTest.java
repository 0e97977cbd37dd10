/*
 * Robolectric tests of the paths by which decoded audio leaves the ExoPlayer 1 and ExoPlayer 2
 * renderers for the native engine. Shadows replace AudioSink's native push and
 * MediaCodecAudioEngineRenderer's native track, source and buffer calls, and each call appends a
 * Push record to one shared list. EngineListenerShadow records audio-source requests per player
 * pointer. Protected renderer hooks are found by name and invoked through reflection, the way the
 * players would call them. Each test clears both recorders first, then asserts the exact sequence
 * of pushes with their targets, source IDs, offsets and sizes.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.CodecCounters;
import com.google.android.exoplayer.DecoderInfo;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.pelsavia.FnPS.EngineListenerShadow.AudioSourceRequest;
import com.pelsavia.FnPS.exoplayer.AudioTrackProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxyNoTimeSrcTrackRenderer;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2AudioProcessor;
import com.pelsavia.MediaCodecAudioEngineRenderer;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Job 24 (AudioSink itself aside): the taps that hand decoded audio to the engine, called as the
 * ExoPlayer renderers call them; pushes are read at the engine's natives.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineListenerShadow.class, AudioTapsTest.EngineSink.class, AudioTapsTest.EngineTrack.class})
public class AudioTapsTest {
    // The player pointer under which every wrapper in these tests registers, so pushes and source
    // requests can be matched to it.
    private static final long PTR = 0x24;
    // Static so the shadow classes can append to it, and copy-on-write so appends made from
    // another thread are safe to read; cleared in setUp.
    private static final List<Push> pushes = new CopyOnWriteArrayList<>();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A buffer that reached the engine: its native target, source ID (-1: none), offset, size. */
    record Push(long target, int sourceID, int offset, int size) {}

    @Implements(AudioSink.class)
    public static class EngineSink {
        @Implementation
        protected static void nativePushAudio(long ptr, int sourceID, ByteBuffer buffer, int offset, int size) {
            // Records the pointer and source ID that AudioSink passes, which the tests expect to
            // be PTR and the source's index in registration order.
            pushes.add(new Push(ptr, sourceID, offset, size));
        }
    }

    /** The engine's track and source of MediaCodecAudioEngineRenderer: source = track + 1. */
    @Implements(MediaCodecAudioEngineRenderer.class)
    public static class EngineTrack {
        @Implementation
        protected long createTrack() {
            // A fixed track handle, so the source derived from it is 0x701 and pushes on this path
            // can be matched exactly.
            return 0x700;
        }

        @Implementation
        protected long createSource(long track) {
            return track + 1;
        }

        @Implementation
        protected void pushBuffer(long source, ByteBuffer data, MediaCodec.BufferInfo info) {
            // No engine source ID travels on this path, so -1 is recorded; offset and size are
            // taken from the codec's BufferInfo.
            pushes.add(new Push(source, -1, info.offset, info.size));
        }
    }

    @Before
    public void setUp() {
        EngineListenerShadow.reset();
        pushes.clear();
    }

    /** Calls a renderer hook as ExoPlayer 1 does (they are protected in MediaCodecTrackRenderer). */
    private static Object call(MediaCodecTrackRenderer renderer, String hook, Object... args) throws Throwable {
        // Takes the first declared method with that name, whatever its parameter types. Because
        // Method.invoke dispatches virtually, a subclass's override is still the one that runs.
        Method method = Arrays.stream(MediaCodecTrackRenderer.class.getDeclaredMethods())
                .filter(m -> m.getName().equals(hook)).findFirst().orElseThrow();
        method.setAccessible(true);
        try {
            return method.invoke(renderer, args);
        } catch (InvocationTargetException e) {
            // Rethrows the hook's own exception so assertions and test failures see it unwrapped.
            throw e.getCause();
        }
    }

    private static Object output(MediaCodecTrackRenderer renderer, MediaCodec codec, ByteBuffer buffer,
                                 MediaCodec.BufferInfo info, int index, boolean skip) throws Throwable {
        // Arguments follow processOutputBuffer's order: position and elapsed real time in
        // microseconds, codec, buffer, info, buffer index and skip flag. The presentation time is
        // passed as the position, and elapsed time is 0.
        return call(renderer, "processOutputBuffer", info.presentationTimeUs, 0L, codec, buffer, info, index, skip);
    }

    // ExoPlayer2AudioProcessor as ExoPlayer 2 uses it: only 16-bit PCM; its sources are made once,
    // on the first format; input reaches them only while the wrapper plays and only once the
    // output before it is drained; the output is the input resized to two channels.
    @Test
    public void exoPlayer2ProcessorTapsPcmWhilePlaying() throws Exception {
        // A one-element array lets the anonymous wrapper read a flag that the test flips later.
        boolean[] playing = {false};
        ExoPlayer2Wrapper wrapper = new ExoPlayer2Wrapper(PTR, context, new Handler(Looper.getMainLooper())) {
            @Override
            public boolean isPlaying() {
                return playing[0];
            }
        };
        ExoPlayer2AudioProcessor processor = new ExoPlayer2AudioProcessor(wrapper,
                new int[]{PlayerWrapper.AUDIO_QUAD_FRONT, PlayerWrapper.AUDIO_QUAD_BACK});
        // Float PCM is refused before any source exists, so the engine has not been told that all
        // sources are created.
        assertThrows(AudioProcessor.UnhandledFormatException.class,
                () -> processor.configure(48000, 4, AudioFormat.ENCODING_PCM_FLOAT));
        assertEquals(0, EngineListenerShadow.allAudioSourcesCreated(PTR));

        // configure returns true only when the format changes: repeating the same arguments gives
        // false, and switching to four channels gives true again.
        assertTrue(processor.configure(48000, 2, C.ENCODING_PCM_16BIT));
        assertFalse(processor.configure(48000, 2, C.ENCODING_PCM_16BIT));
        assertTrue(processor.configure(48000, 4, C.ENCODING_PCM_16BIT));
        // Checked after all three configure calls: two requests, numbered 0 and 1 in the order
        // given to the processor, and a single all-created signal.
        assertEquals(List.of(new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_FRONT, 0),
                        new AudioSourceRequest(PlayerWrapper.AUDIO_QUAD_BACK, 1)),
                EngineListenerShadow.of(PTR, AudioSourceRequest.class));
        assertEquals(1, EngineListenerShadow.allAudioSourcesCreated(PTR));

        ByteBuffer paused = ByteBuffer.allocateDirect(4096);
        // While paused, the input is still consumed and output produced: 4096 bytes of
        // four-channel 16-bit audio, which is 512 frames, become 2048 bytes of stereo. Nothing
        // reaches the engine.
        processor.queueInput(paused);
        assertFalse(paused.hasRemaining());
        assertEquals(2048, processor.getOutput().remaining());
        assertEquals(List.of(), pushes);

        playing[0] = true;
        ByteBuffer input = ByteBuffer.allocateDirect(4096);
        processor.queueInput(input);
        assertEquals(4096, input.remaining()); // output not yet drained
        // Moving the output's position to its limit is how the player marks it drained.
        processor.getOutput().position(processor.getOutput().limit());
        processor.queueInput(input);
        assertFalse(input.hasRemaining());
        assertEquals(2048, processor.getOutput().remaining());
        // Each source receives the whole 4096-byte input at offset 0, not a per-channel slice.
        assertEquals(List.of(new Push(PTR, 0, 0, 4096), new Push(PTR, 1, 0, 4096)), pushes);

        // Mono input of 4096 bytes (2048 frames) grows to 8192 bytes of stereo, while
        // three-channel input of 600 bytes (100 frames) shrinks to 400.
        for (int[] c : new int[][]{{1, 4096, 8192}, {3, 600, 400}}) { // channels, input, output
            assertTrue(processor.configure(48000, c[0], C.ENCODING_PCM_16BIT));
            processor.getOutput().position(processor.getOutput().limit());
            processor.queueInput(ByteBuffer.allocateDirect(c[1]));
            assertEquals(c[2], processor.getOutput().remaining());
        }
    }

    /** ExoPlayer 1's track taking a buffer in two goes, flagging a position discontinuity (1) first. */
    @Implements(AudioTrack.class)
    public static class TwoGoTrack {
        private int calls;

        @Implementation
        protected int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) {
            // calls counts over the shadow's lifetime, so only the very first handleBuffer on this
            // track returns 1 with the buffer left unconsumed.
            return ++calls == 1 ? 1 : AudioTrack.RESULT_BUFFER_CONSUMED;
        }
    }

    // A time-source proxy hands its track's results to the renderer, and the buffer to the engine
    // once, when the track has consumed it.
    @Test
    @Config(instrumentedPackages = {"com.pelsavia", "com.google.android.exoplayer.audio"}, shadows = TwoGoTrack.class)
    public void timeSourceProxyReturnsItsTracksResult() throws Exception {
        AudioTrackProxy proxy = new AudioTrackProxy(true);
        // Registering through the wrapper gives the proxy's audio source engine ID 0, as the first
        // source for PTR.
        new ExoPlayerWrapper(PTR, context, null).onNewAudioSource(PlayerWrapper.AUDIO_QUAD_FRONT, proxy.getAudioSource());
        ByteBuffer pcm = ByteBuffer.allocateDirect(1024);
        // The track's first result is passed back unchanged and nothing is pushed; all 1024 bytes
        // are pushed only with the consumed result.
        assertEquals(1, proxy.handleBuffer(pcm, 0, 1024, 0));
        assertEquals(List.of(), pushes);
        assertEquals(AudioTrack.RESULT_BUFFER_CONSUMED, proxy.handleBuffer(pcm, 0, 1024, 0));
        assertEquals(List.of(new Push(PTR, 0, 0, 1024)), pushes);
    }

    // ExoPlayer 1 proxies as ExoPlayerWrapper builds them: both push each output buffer to their
    // engine source; only the time source (MediaCodecAudioProxy) also feeds its own track.
    @Test
    public void audioTrackProxiesPushToEngineAndOnlyTimeSourceFeedsItsTrack() throws Throwable {
        SampleSource source = new FrameworkSampleSource(context, Uri.parse("file:///sdcard/a.mp4"), null, 2);
        MediaCodecAudioProxy timeSource = new MediaCodecAudioProxy(source);
        MediaCodecAudioProxy other = new MediaCodecAudioProxyNoTimeSrcTrackRenderer(source);
        ExoPlayerWrapper wrapper = new ExoPlayerWrapper(PTR, context, null);
        wrapper.onNewAudioSource(PlayerWrapper.AUDIO_QUAD_FRONT, timeSource.getAudioTrackProxy().getAudioSource());
        wrapper.onNewAudioSource(PlayerWrapper.AUDIO_QUAD_BACK, other.getAudioTrackProxy().getAudioSource());

        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // Offset 16, size 512, presentation time 40000 microseconds and no flags.
        info.set(16, 512, 40_000, 0);
        ByteBuffer pcm = ByteBuffer.allocateDirect(1024);
        // true means each renderer reports the buffer as processed.
        assertEquals(true, output(timeSource, null, pcm, info, 0, false));
        assertEquals(true, output(other, null, pcm, info, 0, false));
        // Only the time source's track took the buffer, so its position is the presentation time;
        // the other proxy's track still reports -1.
        assertEquals(40_000, timeSource.getAudioTrackProxy().getCurrentPositionUs());
        assertEquals(-1, other.getAudioTrackProxy().getCurrentPositionUs());
        // Both pushes keep BufferInfo's offset and size and go to IDs 0 and 1 in registration
        // order.
        assertEquals(List.of(new Push(PTR, 0, 16, 512), new Push(PTR, 1, 16, 512)), pushes);
    }

    // MediaCodecAudioEngineRenderer: AC3 and E-AC3 get the raw decoder, configured as raw audio
    // with the track's format left as it was; other encodings ask the device (none here). Output
    // buffers go to the engine's source; skipped ones are only counted.
    @Test
    public void engineRendererDecodesAc3RawPushesOutputAndCountsSkipped() throws Throwable {
        SampleSource source = new FrameworkSampleSource(context, Uri.parse("file:///sdcard/a.mp4"), null, 1);
        MediaCodecAudioEngineRenderer renderer =
                new MediaCodecAudioEngineRenderer(source, null, true, null, null, AudioFormat.ENCODING_AC3);
        DecoderInfo decoder = (DecoderInfo) call(renderer, "getDecoderInfo", "audio/ac3", false);
        assertEquals("OMX.google.raw.decoder", decoder.name);
        assertEquals(decoder.name, ((DecoderInfo) call(new MediaCodecAudioEngineRenderer(source, null, true,
                null, null, AudioFormat.ENCODING_E_AC3), "getDecoderInfo", "audio/eac3", false)).name);
        assertNull(call(new MediaCodecAudioEngineRenderer(source), "getDecoderInfo", "audio/ac3", false));

        MediaCodec codec = MediaCodec.createByCodecName(decoder.name);
        MediaFormat format = MediaFormat.createAudioFormat("audio/ac3", 48000, 6);
        // The codec is configured as audio/raw while the format object passed in keeps audio/ac3,
        // as the two checks below show.
        call(renderer, "configureCodec", codec, decoder.name, format, null);
        assertEquals("audio/raw", codec.getInputFormat().getString(MediaFormat.KEY_MIME));
        assertEquals("audio/ac3", format.getString(MediaFormat.KEY_MIME));
        codec.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (boolean skip : new boolean[]{false, true}) {
            int in = codec.dequeueInputBuffer(0);
            codec.getInputBuffer(in).put(new byte[256]);
            codec.queueInputBuffer(in, 0, 256, 1000, 0);
            int out = codec.dequeueOutputBuffer(info, 0);
            // The first dequeue may report a format change instead of a buffer; one retry then
            // gets the data.
            if (out == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) out = codec.dequeueOutputBuffer(info, 0);
            // The first round renders the buffer and the second passes skip as true.
            assertEquals(true, output(renderer, codec, codec.getOutputBuffer(out), info, out, skip));
        }
        // Only the rendered buffer is pushed: to source 0x701, which is track 0x700 plus one, with
        // its 256 bytes at offset 0.
        assertEquals(List.of(new Push(0x701, -1, 0, 256)), pushes);
        // The counters are read by reflection from the field declared on MediaCodecTrackRenderer.
        Field countersField = MediaCodecTrackRenderer.class.getDeclaredField("codecCounters");
        countersField.setAccessible(true);
        CodecCounters counters = (CodecCounters) countersField.get(renderer);
        // One skipped and one rendered buffer, matching the two rounds.
        assertEquals(1, counters.skippedOutputBufferCount);
        assertEquals(1, counters.renderedOutputBufferCount);
    }
}
