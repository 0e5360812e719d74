/*
 * Thin wrappers over android.util.Log that tag every warning, info and error message with
 * "UgameSDK".
 */
package com.dalvarex.gp.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "UgameSDK";

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
