/*
 * A shortcut for logging error markers without building an appender by hand.
 */
package cn.uc.paysdk.log;

import cn.uc.paysdk.log.impl.FileAppender;
import cn.uc.paysdk.log.util.LogUtil;

public class Logger {
    private static final int ERROR_LEVEL = 6;

    /**
     * Appends an error record to the day's mark file.
     */
    public static void markError(String category, String event, String gameId) {
        // A fresh appender per call, so no state carries over between markers.
        FileAppender appender = new FileAppender();
        appender.setFileName(LogUtil.buildFileName(3));
        // The event doubles as the message; detail is null, code and duration are 0, and level 6
        // makes it an error record.
        appender.append(LogContext.getInstance(), new LogRecord(category, event, event, null, 0, ERROR_LEVEL, 0, gameId));
    }
}
