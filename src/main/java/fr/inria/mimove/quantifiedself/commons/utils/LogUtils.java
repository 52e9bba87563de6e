/*
 * Holds a static US-locale timestamp formatter; appendLog is synchronized but its body is empty,
 * so calls do nothing.
 */
package fr.inria.mimove.quantifiedself.commons.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class LogUtils {
    private static SimpleDateFormat sdf;
    private static String format = "yyyy-MM-dd-HH-mm-ss";
    private static String logFilename;

    static {
        sdf = new SimpleDateFormat(format, Locale.US);
    }

    public synchronized static void appendLog(String message) {
    }

}
