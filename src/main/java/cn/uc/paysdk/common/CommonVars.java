package cn.uc.paysdk.common;

import android.content.Context;

/**
 * Values the game sets before it starts the SDK.
 */
public class CommonVars {
    public static Context context = null;
    public static String GAME_ID = "";
    /**
     * Where log records and log files are posted; empty sends nothing.
     */
    public static String LOG_SERVER = "";
    /**
     * 1 fills an empty game id into each file log record.
     */
    public static int INTEGRATION_MODE = 0;
}
