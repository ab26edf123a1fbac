// Stand-in for the SDK's core jar, which can't be had: the entry class that entry.xml names.
// Robolectric can't run dex, so DexLoader's DexClassLoader finds this class through its parent.
package cn.uc.paysdk.stub;

import android.content.Context;
import android.util.Log;

import cn.uc.paysdk.SdkListener;
import cn.uc.paysdk.face.Commands;
import cn.uc.paysdk.face.IDispatcher;

import java.util.Map;

public class StubCore implements IDispatcher {
    private static final StubCore instance = new StubCore();

    /** What the last register handed in. */
    public Context context;
    public String version;
    public SdkListener listener;
    public Map<Commands, IDispatcher> dispatchers;

    public static StubCore getInstance() {
        return instance;
    }

    @Override
    public void register(Context context, String version, SdkListener listener, Map<Commands, IDispatcher> dispatchers) {
        this.context = context;
        this.version = version;
        this.listener = listener;
        this.dispatchers = dispatchers;
        Log.d("StubCore", "registered version " + version + " for " + dispatchers.keySet());
    }
}
