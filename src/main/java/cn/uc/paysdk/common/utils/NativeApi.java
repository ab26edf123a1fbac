package cn.uc.paysdk.common.utils;

/**
 * The SDK's native decoder of entry.xml. Its library is not shipped with this shell, so loading
 * it fails and EntryXmlParser falls back to SecurityUtil.
 */
public class NativeApi {
    static {
        System.loadLibrary("paysdk_native");
    }

    public static native byte[] decode(byte[] data);
}
