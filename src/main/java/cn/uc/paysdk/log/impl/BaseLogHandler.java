package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.common.CommonVars;
import cn.uc.paysdk.log.LogContext;
import cn.uc.paysdk.log.LogFormatter;
import cn.uc.paysdk.log.LogRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps log entries in the JSON object that the log server takes: the log type, the game id and
 * the entries.
 */
public class BaseLogHandler implements LogFormatter {
    private final String logType;

    public BaseLogHandler(String logType) {
        this.logType = logType;
    }

    @Override
    public String formatBatch(LogContext context, JSONArray entries) throws JSONException {
        JSONObject payload = new JSONObject();
        payload.put("type", logType);
        payload.put("gameid", CommonVars.GAME_ID);
        payload.put("entries", entries);
        return payload.toString();
    }

    /**
     * @return the batch of this one record; "" when it can't be built
     */
    @Override
    public String formatRecord(LogContext context, LogRecord record) {
        try {
            JSONObject entry = new JSONObject();
            entry.put("class", record.getCategory() + "_" + record.getEvent());
            entry.put("msg", record.getMessage());
            entry.put("detail", record.getDetail());
            entry.put("code", record.getCode());
            entry.put("level", record.getLevel());
            entry.put("errtime", record.getErrorTime());
            entry.put("duration", record.getDuration());
            return formatBatch(context, new JSONArray().put(entry));
        } catch (JSONException e) {
            e.printStackTrace();
            return "";
        }
    }
}
