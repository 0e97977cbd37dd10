package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

/**
 * A source of decoded audio for the native engine; PlayerWrapper.onNewAudioSource gives it its ID
 * and the sink that its buffers go to.
 */
public abstract class AudioSource {
    /**
     * A negative ID means the engine gave the source none.
     */
    public abstract int getSourceID();

    /**
     * sourceID is the ID the engine gave this source; sink is where its later buffers go.
     */
    public abstract void initializeSink(int sourceID, AudioSink sink);

    /**
     * Only the size bytes from offset onwards are meant for the engine.
     */
    public abstract void push(ByteBuffer buffer, int offset, int size);
}
