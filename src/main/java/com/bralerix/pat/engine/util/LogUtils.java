package com.bralerix.pat.engine.util;

import android.util.Log;

/**
 * The app's log calls, passed on to android.util.Log with the caller's tag.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }
}
