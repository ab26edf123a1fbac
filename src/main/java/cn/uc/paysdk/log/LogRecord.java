/*
 * Holds one log event, immutable apart from its game id, and stamped with the time it was built;
 * appenders and formatters read it through the getters.
 */
package cn.uc.paysdk.log;

import cn.uc.paysdk.log.util.LogUtil;

import java.util.Date;

public class LogRecord {
    private final String category;
    private final String event;
    private final String message;
    private final String detail;
    private final int code;
    private final int level;
    /**
     * Set in the constructor from the clock, so it is the creation time, not the write time, which
     * for background appends can come later.
     */
    private final String errorTime;
    private final long duration;
    /**
     * The only mutable field, so the game id can be filled in after the record is built.
     */
    private String gameId;

    /**
     * @param level 4, 6 and 7 carry runtime info; 6 and 7 are errors
     */
    public LogRecord(String category, String event, String message, String detail, int code, int level,
                     long duration, String gameId) {
        this.category = category;
        this.event = event;
        this.message = message;
        this.detail = detail;
        this.code = code;
        this.level = level;
        this.duration = duration;
        this.gameId = gameId;
        // Taken last, as a preformatted string from LogUtil.formatDateTime.
        this.errorTime = LogUtil.formatDateTime(new Date());
    }

    public String getCategory() {
        return category;
    }

    public String getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }

    public String getDetail() {
        return detail;
    }

    public int getCode() {
        return code;
    }

    public int getLevel() {
        return level;
    }

    public String getErrorTime() {
        return errorTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getGameId() {
        return gameId;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }
}
