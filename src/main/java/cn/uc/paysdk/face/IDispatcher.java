package cn.uc.paysdk.face;

import android.content.Context;

import cn.uc.paysdk.SdkListener;

import java.util.Map;

/**
 * Implemented by the entry class of each core jar.
 */
public interface IDispatcher {
    void register(Context context, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers);
}
