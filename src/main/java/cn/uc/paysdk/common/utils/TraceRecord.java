package cn.uc.paysdk.common.utils;

public class TraceRecord {
    /**
     * Set once an error record (level 6 or 7) is written.
     */
    public static boolean SEND = false;
}
