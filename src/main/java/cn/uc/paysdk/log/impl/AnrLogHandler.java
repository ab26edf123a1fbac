/*
 * Formats log payloads with LogUtil.ANR_PREFIX as their type field.
 */
package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.log.util.LogUtil;

public class AnrLogHandler extends BaseLogHandler {
    public AnrLogHandler() {
        super(LogUtil.ANR_PREFIX);
    }
}
