/*
 * Process-wide static state: the release mark starts empty and the apk path starts null, and the
 * apk path can only be set.
 */
package cn.uc.paysdk.release;

/**
 * What DexLoader records of the extracted core files.
 */
public class ReleaseState {
    private static String releaseMark = "";
    private static String apkPath = null;

    public static String getReleaseMark() {
        return releaseMark;
    }

    public static void setReleaseMark(String mark) {
        releaseMark = mark;
    }

    public static void setApkPath(String path) {
        apkPath = path;
    }
}
