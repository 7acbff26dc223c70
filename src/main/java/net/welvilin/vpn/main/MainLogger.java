/*
 * Forwards log lines to a native log buffer through one JNI call, tagging each with a level: 0
 * error, 1 warning, 2 info, 3 debug.
 */
package net.welvilin.vpn.main;

import android.util.Log;

public class MainLogger {
    private static MainLogger mInstance = null;

    private MainLogger() {
    }

    public static synchronized MainLogger getInstance() {
        if (mInstance == null) {
            mInstance = new MainLogger();
        }
        return mInstance;
    }

    public native void JniLogAppend(int level, String msg);

    public void e(String msg, Throwable e) {
        JniLogAppend(0, msg);
        // A non-null throwable adds its stack trace as a second error-level entry.
        if ( e != null ) {
            JniLogAppend(0, Log.getStackTraceString(e));
        }
    }

    public void w(String msg) {
        JniLogAppend(1, msg);
    }

    public void i(String msg) {
        JniLogAppend(2, msg);
    }

    public void d(String msg) {
        JniLogAppend(3, msg);
    }

    static {
        System.loadLibrary("welvilin_android");
    }
}
