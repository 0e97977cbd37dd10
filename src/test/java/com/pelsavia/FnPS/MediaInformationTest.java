package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.PlayerWrapper.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.pelsavia.FnPS.EngineListenerShadow.AudioSourceRequest;
import com.pelsavia.FnPS.exoplayer.AudioTrackProxy;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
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
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * Job 23: PlayerWrapper.getMediaInformation, as the players call it on themselves, maps the audio
 * layout the MediaExtractor finds to track IDs. Job 24 (first clause): AudioSink.push.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {EngineListenerShadow.class, MediaInformationTest.ShadowFileExtractor.class,
        MediaInformationTest.ShadowAudioSink.class})
public class MediaInformationTest {
    // Records are read back under this value.
    private static final long PTR = 0x23;

    /** Android's extractor fails on a file it cannot read; Robolectric's would find no tracks. */
    @Implements(MediaExtractor.class)
    public static class ShadowFileExtractor extends ShadowMediaExtractor {
        @Implementation
        @Override
        protected void setDataSource(String path) {
            // Without this check a missing file would only show no tracks. Throwing here is what
            // makes getMediaInformation answer null.
            if (!new File(Uri.parse(path).getPath()).canRead()) throwUnchecked(new IOException("Failed to instantiate extractor."));
            super.setDataSource(path);
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void throwUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Record equality compares the buffer with ByteBuffer.equals, which looks at the remaining
    // bytes, not identity.
    public record Push(long sink, int sourceID, ByteBuffer buffer, int offset, int size) {}

    /** The engine's end of AudioSink. */
    @Implements(AudioSink.class)
    public static class ShadowAudioSink {
        static final List<Push> pushed = new ArrayList<>();

        @Implementation
        protected static void nativePushAudio(long sink, int sourceID, ByteBuffer buffer, int offset, int size) {
            pushed.add(new Push(sink, sourceID, buffer, offset, size));
        }
    }

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final PlayerWrapper player = new MediaPlayerWrapper(PTR, RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));

    @Before
    public void clearEngine() {
        EngineListenerShadow.reset();
        ShadowAudioSink.pushed.clear();
    }

    private static MediaFormat audio(int channels) {
        return MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, channels);
    }

    /** Track IDs of a movie file with these tracks. */
    private int[] trackIDs(MediaFormat... tracks) throws IOException {
        // A fresh file per call, because tracks are registered per URI and calls must not share
        // them.
        Uri uri = Uri.fromFile(tmp.newFile());
        for (MediaFormat track : tracks) ShadowMediaExtractor.addTrack(DataSource.toDataSource(uri.toString()), track, new byte[1]);
        return player.getMediaInformation("test", uri).trackIDs;
    }

    // Job 23: four tracks to the four stereo directions, one 8-channel track to all directions,
    // one stereo track to voice-over, two tracks to front and back; the IDs follow the audio
    // tracks only, past video and subtitle tracks.
    @Test
    public void audioLayoutsMapToTrackIDs() throws IOException {
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 3840, 1920);
        MediaFormat subtitles = MediaFormat.createSubtitleFormat(MediaFormat.MIMETYPE_TEXT_VTT, "en");
        assertArrayEquals(new int[] {AUDIO_0_STEREO, AUDIO_90_STEREO, AUDIO_180_STEREO, AUDIO_270_STEREO},
                trackIDs(video, audio(2), audio(2), audio(2), audio(2)));
        assertArrayEquals(new int[] {AUDIO_ALL_DIRECTIONS}, trackIDs(video, audio(8)));
        // A single stereo track is voice-over even when video follows it.
        assertArrayEquals(new int[] {AUDIO_VOICE_OVER_TRACK}, trackIDs(audio(2), video));
        // The subtitles between the two audio tracks shift no ID.
        assertArrayEquals(new int[] {AUDIO_QUAD_FRONT, AUDIO_QUAD_BACK}, trackIDs(video, audio(4), subtitles, audio(4)));
    }

    // A single track of another channel count gets no ID; an unreadable file gives null.
    @Test
    public void unknownLayoutAndUnreadableFile() throws IOException {
        // The track keeps its slot, with 0 in it.
        assertArrayEquals(new int[] {0}, trackIDs(audio(6)));
        // An unreadable file gives null, not an empty array.
        assertNull(player.getMediaInformation("test", Uri.fromFile(new File(tmp.getRoot(), "missing.mp4"))));
    }

    // Job 24, AudioSink: a source the engine gave an ID pushes its buffers to the engine under
    // that ID; one it refused (-1) pushes nothing.
    @Test
    public void audioSinkPushesOnlyForAValidSourceID() {
        AudioSource granted = new AudioTrackProxy(true).getAudioSource();
        AudioSource refused = new AudioTrackProxy(false).getAudioSource();
        player.onNewAudioSource(AUDIO_0_STEREO, granted);
        // Set only after the first request, so only the second gets -1.
        EngineListenerShadow.refuseAudioSources = true;
        player.onNewAudioSource(AUDIO_90_STEREO, refused);
        assertEquals(List.of(new AudioSourceRequest(AUDIO_0_STEREO, 0), new AudioSourceRequest(AUDIO_90_STEREO, -1)),
                EngineListenerShadow.of(PTR, AudioSourceRequest.class));

        ByteBuffer pcm = ByteBuffer.allocateDirect(64);
        // The offset and size reach the engine unchanged, under the granted ID 0.
        granted.push(pcm, 8, 32);
        refused.push(pcm, 0, 64);
        assertEquals(List.of(new Push(PTR, 0, pcm, 8, 32)), ShadowAudioSink.pushed);
    }
}
