/*
 * Thin wrappers over android.util.Log; errorWithCode prefixes the code, so code 5021 with message
 * refused logs "[5021] refused".
 */
package cn.uc.paysdk.util;

import android.util.Log;

public class SdkLog {
    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void errorWithCode(String tag, int code, String msg) {
        Log.e(tag, "[" + code + "] " + msg);
    }
}
