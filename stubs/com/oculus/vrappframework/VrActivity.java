package com.oculus.vrappframework;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the Oculus VR runtime's activity, which is not to be had here. It only reads the
 * launch Intent and keeps the native engine's application pointer; the runtime itself (rendering,
 * headset) is not rebuilt.
 */
public class VrActivity extends Activity {
    public static final String INTENT_KEY_CMD = "intent_cmd";
    public static final String INTENT_KEY_FROM_PKG = "intent_pkg";

    private long appPtr = 0;

    public static String getCommandStringFromIntent(Intent intent) {
        return extraOrEmpty(intent, INTENT_KEY_CMD);
    }

    public static String getPackageStringFromIntent(Intent intent) {
        return extraOrEmpty(intent, INTENT_KEY_FROM_PKG);
    }

    public static String getUriStringFromIntent(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        return uri == null ? "" : uri.toString();
    }

    private static String extraOrEmpty(Intent intent, String key) {
        String value = intent == null ? null : intent.getStringExtra(key);
        return value == null ? "" : value;
    }

    public void setAppPtr(long appPtr) {
        this.appPtr = appPtr;
    }

    public long getAppPtr() {
        return appPtr;
    }
}
