package cn.uc.paysdk.log;

import cn.uc.paysdk.log.impl.LogCleanRequest;
import cn.uc.paysdk.log.util.LogUtil;

import java.io.File;
import java.util.Date;

/**
 * Deletes old log files from both log folders.
 */
public class LogCleaner {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;
    private static final int COLLECT_DAYS = 7;

    /**
     * Deletes the files whose name date lies more than the request's days before its date.
     */
    public static void clean(LogContext context, LogCleanRequest request) {
        long oldest = request.getDate().getTime() - request.getDays() * DAY_MILLIS;
        for (String path : new String[]{context.getExternalLogPath(), context.getInternalLogPath()}) {
            File[] files = path == null ? null : new File(path).listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                Date date = LogUtil.parseFileDate(file.getName());
                if (date != null && date.getTime() < oldest) {
                    file.delete();
                }
            }
        }
    }

    /**
     * The routine pass before a full file is rotated: drops the logs older than a week.
     */
    public static void collect(LogContext context) {
        clean(context, new LogCleanRequest(new Date(), COLLECT_DAYS));
    }
}
