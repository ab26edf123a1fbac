/*
 * Formats log payloads with LogUtil.STAT_PREFIX as their type field.
 */
package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.log.util.LogUtil;

public class StatLogHandler extends BaseLogHandler {
    public StatLogHandler() {
        super(LogUtil.STAT_PREFIX);
    }
}
