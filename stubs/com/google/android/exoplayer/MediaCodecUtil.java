package com.google.android.exoplayer;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

/**
 * Stand-in for ExoPlayer 1's MediaCodecUtil, which is not to be had here: finds a decoder for a
 * MIME type in Android's MediaCodecList.
 */
public final class MediaCodecUtil {
    public static class DecoderQueryException extends Exception {
        public DecoderQueryException(Throwable cause) {
            super("Failed to query the decoders", cause);
        }
    }

    private MediaCodecUtil() {
    }

    /** The first decoder of the type (secure playback if asked for), or null if there is none. */
    public static DecoderInfo getDecoderInfo(String mimeType, boolean secure) throws DecoderQueryException {
        try {
            // The codec list is queried on every call. ExoPlayer 1 caches the result per MIME
            // type.
            for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos()) {
                if (info.isEncoder()) {
                    continue;
                }
                for (String type : info.getSupportedTypes()) {
                    if (!type.equalsIgnoreCase(mimeType)) {
                        continue;
                    }
                    MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                    if (secure && !capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_SecurePlayback)) {
                        continue;
                    }
                    return new DecoderInfo(info.getName(),
                            capabilities.isFeatureSupported(MediaCodecInfo.CodecCapabilities.FEATURE_AdaptivePlayback));
                }
            }
        } catch (RuntimeException e) {
            throw new DecoderQueryException(e);
        }
        return null;
    }
}
