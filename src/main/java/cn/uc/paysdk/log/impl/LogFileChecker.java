package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.log.util.LogUtil;

/**
 * Tells FileAppender when its file holds enough entries to be rotated.
 */
public class LogFileChecker {
    private final int maxEntries;

    public LogFileChecker(int maxEntries) {
        this.maxEntries = maxEntries;
    }

    public boolean isFull(String path) {
        return LogUtil.countLogEntries(path) >= maxEntries;
    }
}
