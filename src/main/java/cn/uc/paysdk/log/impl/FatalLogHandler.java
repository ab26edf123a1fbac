/*
 * Formats log payloads with LogUtil.FATAL_PREFIX as their type field.
 */
package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.log.util.LogUtil;

public class FatalLogHandler extends BaseLogHandler {
    public FatalLogHandler() {
        super(LogUtil.FATAL_PREFIX);
    }
}
