package com.google.android.exoplayer.util;

/**
 * Stand-in for ExoPlayer 1's util.MimeTypes, which is not to be had here: the MIME type names and
 * tests the project uses.
 */
public final class MimeTypes {
    public static final String AUDIO_RAW = "audio/raw";

    private MimeTypes() {
    }

    public static boolean isAudio(String mimeType) {
        return mimeType != null && mimeType.startsWith("audio/");
    }

    public static boolean isVideo(String mimeType) {
        return mimeType != null && mimeType.startsWith("video/");
    }
}
