/*
 * Formats log payloads with LogUtil.SYS_PREFIX as their type field.
 */
package cn.uc.paysdk.log.impl;

import cn.uc.paysdk.log.util.LogUtil;

public class SysLogHandler extends BaseLogHandler {
    public SysLogHandler() {
        super(LogUtil.SYS_PREFIX);
    }
}
