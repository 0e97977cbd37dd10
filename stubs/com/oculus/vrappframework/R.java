package com.oculus.vrappframework;

/**
 * Stand-in for the VR runtime's resource ids: the launcher icon, with the id the app's resources
 * give it (res/values/public.xml).
 */
public final class R {
    public static final class drawable {
        public static final int ic_launcher = 2130837520;
    }
}
