package com.google.android.exoplayer2.metadata;

/**
 * Stand-in for ExoPlayer 2's Metadata, which is not to be had here. Only the type of
 * MetadataOutput's event; no metadata is read here.
 */
public final class Metadata {
    private Metadata() {}
}
