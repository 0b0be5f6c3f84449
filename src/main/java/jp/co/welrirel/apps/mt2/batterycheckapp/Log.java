/*
 * Mirrors the android.util.Log level constants and forwards each call only when the DEBUG_LOG
 * constant is true, so changing that one flag turns app logging on. hexdump is independent of the
 * flag and turns a byte array into lowercase hexadecimal text, two characters per byte.
 */
package jp.co.welrirel.apps.mt2.batterycheckapp;

/**
 * Every logging method here hands its arguments to android.util.Log while DEBUG_LOG is true.
 * DEBUG_LOG is false, so Log calls across the app print nothing.
 */
public final class Log {
    // Debug Flag
    private static final boolean DEBUG_LOG = false;

    public static final int VERBOSE = android.util.Log.VERBOSE;
    public static final int DEBUG   = android.util.Log.DEBUG;
    public static final int INFO    = android.util.Log.INFO;
    public static final int WARN    = android.util.Log.WARN;
    public static final int ERROR   = android.util.Log.ERROR;
        
    public static void e(String tag, String msg) {
        if (DEBUG_LOG) android.util.Log.e(tag, msg);
    }
    public static void e(String tag, String msg, Throwable tr) {
        if (DEBUG_LOG) android.util.Log.e(tag, msg, tr);
    }
    public static void w(String tag, String msg) {
        if (DEBUG_LOG) android.util.Log.w(tag, msg);
    }
    public static void i(String tag, String msg) {
        if (DEBUG_LOG) android.util.Log.i(tag, msg);
    }       
    public static void d(String tag, String msg) {
        if (DEBUG_LOG) android.util.Log.d(tag, msg);
    }
    public static void v(String tag, String msg) {
        if (DEBUG_LOG) android.util.Log.v(tag, msg);
    }
    /**
     * Returns null for a null array and an empty string for a zero-length array.
     */
    public static String hexdump(byte[] buffer) {
        if (buffer != null) {
            StringBuffer strBuf = new StringBuffer();
            for (int ii = 0; ii < buffer.length; ii++) {
                // Masking with 0xff makes negative bytes positive. For example, -1 becomes 255,
                // which splits into 15 and 15 and prints as "ff". A byte of 10 splits into 0 and
                // 10 and prints as "0a".
                int temp = buffer[ii] & 0xff;
                strBuf.append(Integer.toHexString(temp / 16).toLowerCase()).append(Integer.toHexString(temp % 16).toLowerCase());
            }
            return strBuf.toString();
        }
        return null;
    }
}
