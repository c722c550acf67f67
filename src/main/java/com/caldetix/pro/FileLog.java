/*
 * Offers static logging calls with empty bodies, so each call returns without writing anything;
 * the constructor runs init only when BuildVars.LOGS_ENABLED is set.
 */
package com.caldetix.pro;

public class FileLog {

    public FileLog() {
        if (!BuildVars.LOGS_ENABLED) return;
        init();
    }

    public void init() {}

    public static void e(final Throwable e) {
        e(e, true);
    }

    public static void e(final Throwable e, boolean printStack) {
        if (BuildVars.LOGS_ENABLED) {
        }
    }

    public static void d(String message) {}

    public static void e(String message) {}

    public static void cleanupLogs() {}
}
