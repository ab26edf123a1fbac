package cn.uc.paysdk;

/**
 * The one listener that DexLoader hands to every core when it registers.
 */
public class SdkListener {
    private static final SdkListener sdkListener = new SdkListener();

    public static SdkListener getSdkListener() {
        return sdkListener;
    }
}
