package com.quabevel.mobilesheetspro.export;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Reads a file that lists other files, one path a line. Blank lines are skipped, a relative path
 * is taken from the list's own folder, and only paths of existing files are returned; null when
 * the list can't be read.
 */
public class FileListReader {
    public static ArrayList<String> readFileList(String listPath) {
        File list = new File(listPath);
        ArrayList<String> paths = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(list))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0)
                    continue;
                File f = new File(line);
                if (!f.isAbsolute())
                    f = new File(list.getParentFile(), line);
                if (f.isFile())
                    paths.add(f.getAbsolutePath());
            }
        } catch (IOException e) {
            return null;
        }
        return paths;
    }
}
