/*
 * Taps decoded 16-bit PCM in an ExoPlayer 2 processor chain. While the wrapper reports playing,
 * each accepted input buffer is pushed whole to one AudioSource per track ID, and the chain gets
 * back a zero-filled stereo buffer covering the same frames. configure must run first, since it
 * creates the sources and allocates that single output buffer.
 */
package com.pelsavia.FnPS.exoplayer2;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ExoPlayer2AudioProcessor implements AudioProcessor {

    /**
     * Stores the ID and sink even when the ID is negative, and only logs the problem. push
     * forwards to the sink, so initializeSink must come first; getSourceID stays -1 until then.
     */
    private class myAudioSource extends AudioSource {
        private int fnpsID = -1;
        private AudioSink audioSink = null;

        public int getSourceID() {
            return (fnpsID);
        }

        public void initializeSink(int theFnPSID, AudioSink sink) {
            if (theFnPSID < 0) {
                FnPLog.v("EPlyr2", "Unable to initialize the source ID");
            }
            fnpsID = theFnPSID;
            audioSink = sink;
        }

        public void push(ByteBuffer buffer, int offset, int size) {
            audioSink.push(buffer, offset, size);
        }

    }

    private static final int FRAMES_PER_OUTPUT_BUFFER = 1024;
    private static final int OUTPUT_FRAME_SIZE = 4;
    /**
     * Output is always 16-bit stereo, so OUTPUT_FRAME_SIZE is 2 channels times 2 bytes.
     */
    private static final int OUTPUT_CHANNEL_COUNT = 2;

    private static void dumpByteBuffer(String label, ByteBuffer byteBuffer) {
        FnPLog.v("EPlr2", label + ": capacity: "+byteBuffer.capacity()
        + " position: "+byteBuffer.position()
        + " limit: "+byteBuffer.limit());
    }


    private myAudioSource[] sources;
    private boolean inputEnded;
    private int[] trackIDs;
    private int sampleRateHz = 0;
    private int channelCount = 0;
    private ByteBuffer dataBuffer = null;
    private int readBytes = 0;
    private ExoPlayer2Wrapper exoplayer2wrapper = null;

    public ExoPlayer2AudioProcessor(ExoPlayer2Wrapper exoplayer2wrapper, int[] theTrackIDs) {
        trackIDs = theTrackIDs;
        // -1 matches no real format, so the first configure never returns false.
        sampleRateHz  = -1;
        channelCount = -1;
        this.exoplayer2wrapper = exoplayer2wrapper;
    }
    private ByteBuffer silenceBuffer = null;


    @Override
    public synchronized boolean configure(int sampleRateHz, int channelCount, int encoding)
            throws UnhandledFormatException {
        if (encoding != C.ENCODING_PCM_16BIT) {
            throw new AudioProcessor.UnhandledFormatException(sampleRateHz, channelCount, encoding);
        }
        // For an unchanged format, false tells the caller nothing changed, and the sources and
        // buffers are kept.
        if (this.sampleRateHz == sampleRateHz && this.channelCount == channelCount) {
            return false;
        }
        this.sampleRateHz = sampleRateHz;
        this.channelCount = channelCount;
        FnPLog.v("EPlr2", "Sample rate: " + Integer.toString(sampleRateHz) + "nb channels: " + Integer.toString(channelCount));

        // Sources are created once, one per track ID in order, and registered with the wrapper,
        // which is then told they all exist. release clears them, so a later configure registers
        // fresh ones.
        if (sources == null) {
            sources = new myAudioSource[trackIDs.length];
            for (int currentAudioIndex = 0; currentAudioIndex < sources.length; currentAudioIndex++) {
                sources[currentAudioIndex] = new myAudioSource();
                exoplayer2wrapper.onNewAudioSource(trackIDs[currentAudioIndex], sources[currentAudioIndex]);
            }
            exoplayer2wrapper.onAllAudioSourcesCreated();
        }
        if (silenceBuffer == null) {
            silenceBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
            silenceBuffer.position(0).limit(4096);
            for (int i = 0; i < 4096; i++) {
                silenceBuffer.put(i, (byte) 0);
            }
            silenceBuffer.position(0);
        }

        if (dataBuffer == null) {
            dataBuffer = ByteBuffer.allocateDirect(4096).order(ByteOrder.nativeOrder());
            dataBuffer.clear();
            // A zero limit means there is no pending output, so the first queueInput accepts data
            // and isEnded does not wait on this buffer.
            dataBuffer.limit(0);
        }
        return true;

    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public int getOutputChannelCount() {
        return OUTPUT_CHANNEL_COUNT;
    }

    @Override
    public @C.PcmEncoding int getOutputEncoding() {
        return C.ENCODING_PCM_16BIT;
    }

    @Override
    public void queueInput(ByteBuffer input) {
        // While output is still unread, the input is left untouched, so the caller offers it again
        // later.
        if (!dataBuffer.hasRemaining()) {
            int offset = input.position();
            int size =  input.remaining();
            readBytes = size;

            if (exoplayer2wrapper.isPlaying()) {
                for (int currentAudioIndex = 0; currentAudioIndex < sources.length; currentAudioIndex++) {
                    // Pushed before the input position moves, so each sink sees all remaining
                    // bytes. When not playing, the data is dropped but still consumed.
                    sources[currentAudioIndex].push(input, input.position(), size);
                }
            }
            // Exposed length is the input's frames in OUTPUT_CHANNEL_COUNT channels: 4096 bytes of
            // 4-channel input give 2048, of mono input 8192.
            int fakeSize = readBytes * OUTPUT_CHANNEL_COUNT / channelCount;
            // The buffer only grows, and one from allocateDirect starts zero-filled.
            if (dataBuffer.capacity() < fakeSize) {
                dataBuffer = ByteBuffer.allocateDirect(fakeSize).order(ByteOrder.nativeOrder());
            }
            input.limit(readBytes + offset);
            dataBuffer.position(0);
            int fakeOffset = dataBuffer.position();
            dataBuffer.limit(fakeOffset + fakeSize);
            dataBuffer.position(fakeOffset);

            input.limit(offset + size);
            // Moving the position to the limit marks the whole input as consumed.
            input.position(offset + readBytes);
        }
    }

    @Override
    public void queueEndOfStream() {
        inputEnded = true;
    }

    @Override
    public ByteBuffer getOutput() {
        return dataBuffer;
    }

    @Override
    public boolean isEnded() {
        return inputEnded && !dataBuffer.hasRemaining();
    }

    @Override
    public void flush() {
        FnPLog.v("EPlr2", "flush");

        inputEnded = false;
        // clear() sets position to 0 and limit to capacity, so the whole buffer counts as pending
        // output until it is read.
        dataBuffer.clear();
    }

    @Override
    public synchronized void release() {
        silenceBuffer = null;
        // dataBuffer is kept; the next configure recreates and re-registers the sources.
        sources = null;
        sampleRateHz = 0;
        channelCount = 0;
    }
}
