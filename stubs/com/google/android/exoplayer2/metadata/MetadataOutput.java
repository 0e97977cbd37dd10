package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's metadata output, which is not to be had here: what
 * SimpleExoPlayer.setMetadataOutput takes. It is never told anything, as no metadata is read.
 */
public interface MetadataOutput {
    void onMetadata(Metadata metadata);
}
