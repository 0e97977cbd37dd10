/*
 * Seeds a stored seek position, then builds ProjectActivity with Robolectric and checks what
 * onCreate leaves behind: the download path, cleared media preferences and the eye separation
 * passed to a shadowed static native call. It then drives the activity through start, resume,
 * pause, stop and destroy.
 */
package com.pelsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The start: ProjectActivity through its whole lifecycle, with the app's log on standard output. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ProjectActivityTest.ShadowVR360Activity.class)
public class ProjectActivityTest {

    /** Plays the engine's part for the eye separation that onCreate hands it. */
    @Implements(VR360Activity.class)
    public static class ShadowVR360Activity extends ShadowActivity {
        /**
         * A boxed Float, so null means nativeSetParms was never called; the static field outlives
         * each test, so setUp resets it.
         */
        static Float eyeSeparation;

        @Implementation
        protected static void nativeSetParms(long appPtr, float eyeSep, boolean monoMode) {
            eyeSeparation = eyeSep;
        }
    }

    @Before
    public void setUp() {
        ShadowLog.stream = System.out;
        ShadowVR360Activity.eyeSeparation = null;
    }

    @Test
    public void startsAndGoesThroughItsLifecycle() {
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences media = app.getSharedPreferences("Media_state_preferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so onCreate sees the value.
        media.edit().putInt("seekposition", 1234).commit();

        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).create();
        ProjectActivity activity = controller.get();

        // Keeps MOVIE_SUB_PATH up to and including its last '/'; with no '/', lastIndexOf gives -1
        // and the folder is empty.
        String movieFolder = ProjectActivity.MOVIE_SUB_PATH.substring(0, ProjectActivity.MOVIE_SUB_PATH.lastIndexOf('/') + 1);
        assertTrue(activity.applicationParameters.downloadPath.endsWith("/fnps/downloaded/" + movieFolder));
        assertTrue(media.getAll().isEmpty());
        // If nativeSetParms was never called, unboxing null throws NullPointerException; the delta
        // of 0 demands an exact match.
        assertEquals(0.010f, ShadowVR360Activity.eyeSeparation, 0f);

        controller.start().resume().pause().stop().destroy();
        assertTrue(activity.isDestroyed());
    }
}
