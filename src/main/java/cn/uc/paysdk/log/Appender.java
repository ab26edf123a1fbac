package cn.uc.paysdk.log;

public interface Appender {
    void setFormatter(LogFormatter formatter);

    /**
     * Writes the record in the background.
     */
    void append(LogContext context, LogRecord record);

    /**
     * Writes the record on the caller's thread.
     */
    void appendSync(LogContext context, LogRecord record);
}
