/*
 * Each of the six level methods pairs one level constant with one android.util.Log method. It
 * returns 0 when native code takes the message, and otherwise whatever android.util.Log returns.
 */
package com.pelsavia.FnPS;

import android.util.Log;

/*
 Forwards log messages to native code and falls back to android.util.Log
 when native code does not handle them.
 */
public class FnPLog {
    /**
     * Level codes passed to nativeLogMessage. They use this class's own numbering, not the
     * android.util.Log priority constants.
     */
    public static final int ASSERT = 0;
    public static final int DEBUG = 1;
    public static final int ERROR = 2;
    public static final int INFO = 3;
    public static final int VERBOSE = 4;
    public static final int WARN = 5;

    public static int d(String tag, String msg) {
       boolean handled = nativeLogMessage(DEBUG, tag, msg);
       if (!handled) return Log.d(tag, msg);
       return 0;
    }
    public static int e(String tag, String msg) {
       boolean handled = nativeLogMessage(ERROR, tag, msg);
       if (!handled) return Log.e(tag, msg);
       return 0;
    }
    public static int i(String tag, String msg) {
       boolean handled = nativeLogMessage(INFO, tag, msg);
       if (!handled) return Log.i(tag, msg);
       return 0;
    }
    public static int v(String tag, String msg) {
       boolean handled = nativeLogMessage(VERBOSE, tag, msg);
       if (!handled) return Log.v(tag, msg);
       return 0;
    }
    public static int w(String tag, String msg) {
       boolean handled = nativeLogMessage(WARN, tag, msg);
       if (!handled) return Log.w(tag, msg);
       return 0;
    }
    /**
     * wtf sends the ASSERT level code.
     */
    public static int wtf(String tag, String msg) {
       boolean handled = nativeLogMessage(ASSERT, tag, msg);
       if (!handled) return Log.wtf(tag, msg);
       return 0;
    }

    public static native boolean nativeLogMessage(int level, String tag, String msg);
}
