package cn.uc.paysdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.common.security.StreamUtil;

import java.io.FileInputStream;
import java.security.MessageDigest;

/**
 * Checks that a core's odex file is the one produced when the cores were last extracted.
 */
public class OdexValidator {
    private static final String PREFS_NAME = "paysdk_odex";

    /**
     * @param resourcesReset the files were freshly extracted: the digest is stored and passes
     * @return whether the odex file's MD5 is the one stored for coreName
     */
    public static boolean validate(String odexPath, String coreName, boolean resourcesReset) {
        String digest;
        try {
            byte[] md5 = MessageDigest.getInstance("MD5").digest(StreamUtil.toByteArray(new FileInputStream(odexPath)));
            StringBuilder hex = new StringBuilder();
            for (byte b : md5) {
                hex.append(String.format("%02x", b));
            }
            digest = hex.toString();
        } catch (Exception e) {
            SdkLog.error("OdexValidator", "cannot read " + odexPath + ": " + e);
            return false;
        }

        SharedPreferences prefs = CommonVars.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (resourcesReset) {
            prefs.edit().putString(coreName, digest).commit();
            return true;
        }
        return digest.equals(prefs.getString(coreName, null));
    }
}
