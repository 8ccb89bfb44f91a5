// Stand-in for the maker's shared utility library: a logging wrapper over android.util.Log.
package android.liqucn.util;

import android.util.Log;

public final class LQLog {

    private static final String TAG = "Liqu";

    private LQLog() {
    }

    public static void logD(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logW(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void logW(String msg, Throwable t) {
        Log.w(TAG, String.valueOf(msg), t);
    }

    public static void logW(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void logE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void logE(String msg, Throwable t) {
        Log.e(TAG, String.valueOf(msg), t);
    }

    /** The tag is the caller's simple class name. */
    public static void logE(Object caller, String msg, Throwable t) {
        String tag = caller == null ? TAG : caller.getClass().getSimpleName();
        Log.e(tag.length() == 0 ? TAG : tag, String.valueOf(msg), t);
    }
}
