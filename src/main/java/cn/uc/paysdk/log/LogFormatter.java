package cn.uc.paysdk.log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Builds the payload that is sent to the log server.
 */
public interface LogFormatter {
    String formatRecord(LogContext context, LogRecord record);

    String formatBatch(LogContext context, JSONArray entries) throws JSONException;
}
