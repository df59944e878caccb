package com.ti.uia.host.util;

/**
 * Trace output on standard error. Off unless the system property uia.trace gives a level above 0;
 * a message is printed when its level is at most that level.
 */
public class UIATrace {

    private static int traceLevel = Integer.getInteger("uia.trace", 0);

    public static boolean isEnabled() {
        return traceLevel > 0;
    }

    public static void logString(String message) {
        logString(1, message);
    }

    public static void logString(int level, String message) {
        if (level <= traceLevel) {
            System.err.println(message);
        }
    }
}
