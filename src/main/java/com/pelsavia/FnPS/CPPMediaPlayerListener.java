package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;

/**
 * The native engine's listener of a player, addressed by the player's native pointer.
 */
public class CPPMediaPlayerListener {
    public static native void playerStateChanged(long nativePtr, int state);

    public static native void videoSizeChanged(long nativePtr, int width, int height);

    public static native void wrapperFrameAvailable(long nativePtr, SurfaceTexture surfaceTexture, int position);

    /**
     * Returns the engine's ID for a new audio source; a negative one means none was given.
     */
    public static native int nativeCreateAudioSourceID(long nativePtr, int sourceTypeAndLocalization);

    /**
     * Tells the engine that no more audio sources follow for this player.
     */
    public static native void nativeAllAudioSourcesCreated(long nativePtr);
}
