/*
 * Logcat helpers: d writes only to logcat, while dt and e also send the tag-prefixed message to
 * DTLogger's file log, and e sends the stack trace as a second entry.
 */
package hk.norlelor.util;

import android.util.Log;

public class TLog {

    public static void d(String tag, String msg) {
        Log.d(tag, Thread.currentThread() + " : " + msg);
    }

    public static void dt(String tag, String msg) {
        Log.d(tag, Thread.currentThread() + " : " + msg);
        DTLogger.log(tag + " : " + msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        String exception = Log.getStackTraceString(t);
        Log.d(tag, Thread.currentThread() + " : " + msg);
        Log.d(tag, exception);
        DTLogger.log(tag + " : " + msg);
        DTLogger.log(tag + " : " + exception);
    }
}
