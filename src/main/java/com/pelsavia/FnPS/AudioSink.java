/*
 * Forwards audio buffers from Java to a native sink given by its pointer, tagging each buffer with
 * the current ID of the linked AudioSource.
 */
package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

public class AudioSink {

  private long native_ptr_ = 0;
  private AudioSource audioSource = null;

  public AudioSink(long pointer, AudioSource aAudioSource) {
    native_ptr_ = pointer;
    audioSource = aAudioSource;
  }

  /**
   * Reads the source ID on every push; while it is negative the buffer is dropped, and once it
   * becomes valid the pushes go through.
   */
  public void push(ByteBuffer buffer, int offset, int size) {
    int sourceID = audioSource.getSourceID();
    if (sourceID >= 0)
      nativePushAudio(native_ptr_, sourceID, buffer, offset, size);
  }

  private static native void nativePushAudio(long sink_native_ptr, int sourceID, ByteBuffer buffer, int offset, int size);
}
