/*
 * Turns player, renderer, metadata and media-source callbacks into single log lines under one
 * fixed tag, with no other effect on playback. Player-level events and load errors are logged at
 * debug level. Renderer format, decoder, frame and metadata events are logged at verbose level, so
 * they appear only when verbose logging is on. The object is registered as several listener types
 * at once, so one instance can be attached to the player and its renderers and sources alike.
 */
package com.pelsavia.FnPS.exoplayer2;

import android.view.Surface;

import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Logs the events of the player, its audio and video renderers, its metadata output and its media
 * sources, with the tag "EventLogger".
 */
public class EventLogger implements ExoPlayer.EventListener, AudioRendererEventListener,
        VideoRendererEventListener, MetadataOutput, ExtractorMediaSource.EventListener,
        AdaptiveMediaSourceEventListener {

    private static final String TAG = "EventLogger";

    private final DefaultTrackSelector trackSelector;

    public EventLogger(DefaultTrackSelector trackSelector) {
        this.trackSelector = trackSelector;
    }

    // ExoPlayer.EventListener

    @Override
    public void onLoadingChanged(boolean isLoading) {
        FnPLog.d(TAG, "loading [" + isLoading + "]");
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        // playWhenReady is printed as true or false next to the one-letter state code from
        // stateToString, for example "state [true, R]" once the player is ready and set to play.
        FnPLog.d(TAG, "state [" + playWhenReady + ", " + stateToString(playbackState) + "]");
    }

    @Override
    public void onPositionDiscontinuity() {
        FnPLog.d(TAG, "positionDiscontinuity");
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest) {
        FnPLog.d(TAG, "timelineChanged");
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        FnPLog.d(TAG, "tracksChanged");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // The cause is appended only when the exception has one, so a failure without a cause logs
        // just the exception's own text.
        FnPLog.d(TAG, "playerFailed " + error + (error.getCause() != null ? " cause " + error.getCause() : ""));
    }

    // AudioRendererEventListener

    @Override
    public void onAudioInputFormatChanged(Format format) {
        FnPLog.v(TAG, "audioFormatChanged " + format);
    }

    // VideoRendererEventListener

    @Override
    public void onVideoEnabled(DecoderCounters counters) {
        FnPLog.v(TAG, "videoEnabled");
    }

    @Override
    public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs,
                                          long initializationDurationMs) {
        FnPLog.v(TAG, "videoDecoderInitialized [" + decoderName + "]");
    }

    @Override
    public void onVideoInputFormatChanged(Format format) {
        FnPLog.v(TAG, "videoFormatChanged " + format);
    }

    @Override
    public void onDroppedFrames(int count, long elapsedMs) {
        // Only the number of dropped frames is logged; elapsedMs, the span over which they were
        // dropped, is left out.
        FnPLog.v(TAG, "droppedFrames [" + count + "]");
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees,
                                   float pixelWidthHeightRatio) {
        // Rotation and pixel aspect ratio are not logged, so a rotated or non-square-pixel video
        // shows only its width and height here.
        FnPLog.v(TAG, "videoSizeChanged [" + width + ", " + height + "]");
    }

    @Override
    public void onRenderedFirstFrame(Surface surface) {
        FnPLog.v(TAG, "renderedFirstFrame [" + surface + "]");
    }

    @Override
    public void onVideoDisabled(DecoderCounters counters) {
        FnPLog.v(TAG, "videoDisabled");
    }

    // MetadataOutput

    @Override
    public void onMetadata(Metadata metadata) {
        FnPLog.v(TAG, "metadata " + metadata);
    }

    // ExtractorMediaSource.EventListener and AdaptiveMediaSourceEventListener

    @Override
    public void onLoadError(IOException error) {
        // Load failures from the media source are logged at debug level with the exception's text
        // and are otherwise left to the player.
        FnPLog.d(TAG, "loadError " + error);
    }

    /**
     * Maps the four ExoPlayer playback states to their initials: IDLE to I, BUFFERING to B, READY
     * to R and ENDED to E. Any other value gives "?" rather than failing, so an unexpected state
     * still produces a log line.
     */
    private static String stateToString(int state) {
        switch (state) {
            case ExoPlayer.STATE_IDLE:
                return "I";
            case ExoPlayer.STATE_BUFFERING:
                return "B";
            case ExoPlayer.STATE_READY:
                return "R";
            case ExoPlayer.STATE_ENDED:
                return "E";
            default:
                return "?";
        }
    }
}
