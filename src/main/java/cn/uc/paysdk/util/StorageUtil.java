package cn.uc.paysdk.util;

import android.content.Context;

public class StorageUtil {
    /**
     * @return whether the context's files dir has at least mb megabytes usable
     */
    public static boolean hasEnoughSpace(Context context, int mb) {
        return context.getFilesDir().getUsableSpace() >= mb * 1024L * 1024L;
    }
}
