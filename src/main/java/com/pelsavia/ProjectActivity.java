/*
 * Per-project activity settings: binaural audio on, voice-over off, and the movie sub path that
 * ApplicationParameters uses to build the download folder.
 */
package com.pelsavia;

public class ProjectActivity extends VR360Activity {
    // Audios Binaurals

    public static final boolean HAS_BINAURAL_AUDIO = true;

    // Voice-over

    public static final boolean HAS_VOICE_OVER = false;

    // Override of settings applied on VR360Activity

    public static final String TAG = "JurassicWorld";

    public static final String MOVIE_SUB_PATH = "Oculus/jurassic_world/jw.mp4";

    @Override
    public String getMovieSubPath() {
        return MOVIE_SUB_PATH;
    }

}
