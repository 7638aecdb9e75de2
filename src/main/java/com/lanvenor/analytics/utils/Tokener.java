package com.lanvenor.analytics.utils;

/**
 * The separators of a log entity: a line starts with the corner mark, columns are tab-separated,
 * an absent column is NULL and a line ends with LF.
 */
public class Tokener {

    /**
     * Writers and readers of the log share these. Changing one makes lines already written
     * unreadable.
     */
    public static String CORNOR() {
        return "#";
    }

    public static String SPACE() {
        return " ";
    }

    public static String MINUS() {
        return "-";
    }

    public static String TAB() {
        return "\t";
    }

    public static String NULL() {
        return "NULL";
    }

    public static String LF() {
        return "\n";
    }
}
