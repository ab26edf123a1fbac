package cn.uc.paysdk.log.impl;

import java.util.Date;

/**
 * Asks LogCleaner to drop the logs dated more than days before date.
 */
public class LogCleanRequest {
    private final Date date;
    private final int days;

    public LogCleanRequest(Date date, int days) {
        this.date = date;
        this.days = days;
    }

    public Date getDate() {
        return date;
    }

    public int getDays() {
        return days;
    }
}
