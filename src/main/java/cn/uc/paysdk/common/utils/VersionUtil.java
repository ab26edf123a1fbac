package cn.uc.paysdk.common.utils;

public class VersionUtil {
    /**
     * Compares dotted numeric versions part by part; a missing part counts as 0.
     *
     * @return negative, 0 or positive as a is older than, equal to or newer than b
     */
    public static int versionCompare(String a, String b) {
        String[] left = a == null ? new String[0] : a.split("\\.");
        String[] right = b == null ? new String[0] : b.split("\\.");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int x = i < left.length ? Integer.parseInt(left[i].trim()) : 0;
            int y = i < right.length ? Integer.parseInt(right[i].trim()) : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }
}
