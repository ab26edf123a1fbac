/*
 * Builds one JSON object of this process's heap figures and the device's memory state.
 */
package cn.uc.paysdk.log.util;

import android.app.ActivityManager;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The memory figures attached to error records.
 */
public class RuntimeInfoCollector {
    public JSONObject getRuntimeInfo(Context context) throws JSONException {
        // Heap figures of this VM: maxMemory is the cap, totalMemory what is reserved, and
        // freeMemory the unused part of that.
        Runtime runtime = Runtime.getRuntime();
        JSONObject info = new JSONObject();
        info.put("maxMemory", runtime.maxMemory());
        info.put("totalMemory", runtime.totalMemory());
        info.put("freeMemory", runtime.freeMemory());

        // Device-wide figures, including the low-memory flag; the context must not be null.
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memory);
        info.put("availMem", memory.availMem);
        info.put("totalMem", memory.totalMem);
        info.put("lowMemory", memory.lowMemory);
        return info;
    }
}
