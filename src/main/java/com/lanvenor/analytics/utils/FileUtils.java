package com.lanvenor.analytics.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileUtils {

    /**
     * The files in the folder, sorted by name; empty when the folder doesn't exist.
     */
    public static List<File> getFiles(String dir) {
        List<File> files = new ArrayList<File>();
        File[] list = new File(dir).listFiles();
        if (list != null) {
            // File sorts by its path string, so "10" comes before "9".
            Arrays.sort(list);
            for (File f : list) {
                // Folders are skipped, not searched.
                if (f.isFile()) {
                    files.add(f);
                }
            }
        }
        return files;
    }
}
