package com.google.android.exoplayer2;

import android.media.AudioFormat;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for ExoPlayer 2's constants, which are not to be had here: the unknown time, the
 * content types Util.inferContentType tells apart, and 16-bit PCM.
 */
public final class C {
    /** A time or duration that is not known. */
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;

    /** Marks an int holding a PCM encoding such as ENCODING_PCM_16BIT. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface PcmEncoding {}

    private C() {}
}
