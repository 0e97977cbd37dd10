package com.google.android.exoplayer2;

/**
 * Stand-in for ExoPlayer 2's Format, which is not to be had here: what the stand-in player knows of
 * a track, taken from Android's MediaFormat. Values that are not known are NO_VALUE.
 */
public final class Format {
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int sampleRate;
    public final int channelCount;

    public Format(String sampleMimeType, int width, int height, int sampleRate, int channelCount) {
        this.sampleMimeType = sampleMimeType;
        this.width = width;
        this.height = height;
        this.sampleRate = sampleRate;
        this.channelCount = channelCount;
    }

    @Override
    public String toString() {
        return "Format(" + sampleMimeType + ", " + width + "x" + height + ", " + sampleRate + " Hz, "
                + channelCount + " ch)";
    }
}
