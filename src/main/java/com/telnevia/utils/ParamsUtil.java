package com.telnevia.utils;

/**
 * Formats sizes and times for display.
 */
public class ParamsUtil {

    /** Bytes as megabytes with one decimal: 1572864 gives "1.5". */
    public static String byteToM(long bytes) {
        return Math.round(bytes * 10 / 1048576.0) / 10.0 + "";
    }

    /** Milliseconds as "mm:ss": 75000 gives "01:15". */
    public static String millsecondsToStr(int milliseconds) {
        int seconds = milliseconds / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }
}
