package cn.uc.paysdk.log;

import cn.uc.paysdk.common.CommonVars;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Where the logs go: the log folders of CommonVars.context, their free space and the minimums.
 */
public class LogContext {
    public static final Executor FILE_EXECUTOR = Executors.newSingleThreadExecutor();
    public static final Executor NETWORK_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Whether LogUtil.uploadFile's last upload succeeded; false when it posted nothing.
     */
    public static boolean sIsUploadSuccess = false;

    private static final String LOG_DIR_NAME = "paysdk_logs";
    private static final LogContext instance = new LogContext();

    private final SystemProxy systemProxy = new SystemProxy();
    private final Config config = new Config();

    public static LogContext getInstance() {
        return instance;
    }

    /**
     * @return the log folder in the external files dir, made where missing; null without one
     */
    public String getExternalLogPath() {
        return logPath(CommonVars.context == null ? null : CommonVars.context.getExternalFilesDir(null));
    }

    /**
     * @return the log folder in the internal files dir, made where missing; null without one
     */
    public String getInternalLogPath() {
        return logPath(CommonVars.context == null ? null : CommonVars.context.getFilesDir());
    }

    private static String logPath(File base) {
        if (base == null) {
            return null;
        }
        File dir = new File(base, LOG_DIR_NAME);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public SystemProxy getSystemProxy() {
        return systemProxy;
    }

    public Config getConfig() {
        return config;
    }

    public class SystemProxy {
        public long getExternalFreeSpace() {
            return usableSpace(getExternalLogPath());
        }

        public long getInternalFreeSpace() {
            return usableSpace(getInternalLogPath());
        }

        private long usableSpace(String path) {
            return path == null ? 0 : new File(path).getUsableSpace();
        }
    }

    public static class Config {
        private long minExternalFreeSpace = 1024 * 1024;
        private long minInternalFreeSpace = 1024 * 1024;

        public long getMinExternalFreeSpace() {
            return minExternalFreeSpace;
        }

        public void setMinExternalFreeSpace(long bytes) {
            minExternalFreeSpace = bytes;
        }

        public long getMinInternalFreeSpace() {
            return minInternalFreeSpace;
        }

        public void setMinInternalFreeSpace(long bytes) {
            minInternalFreeSpace = bytes;
        }
    }
}
