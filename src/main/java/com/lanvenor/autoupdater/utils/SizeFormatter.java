/*
 * Formats a byte count for display.
 */
package com.lanvenor.autoupdater.utils;

import java.util.Locale;

public class SizeFormatter {

    /** A size in bytes as 512 B, 3.4 KB, 12.5 MB or 1.2 GB. */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double size = bytes / 1024.0;
        int unit = 0;
        // Stops at GB, so 2 TB shows as 2048.0 GB. 3,500,000 bytes is 3417.97 KB, then 3.3 MB.
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        // Locale.US keeps a dot as the decimal separator.
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }
}
