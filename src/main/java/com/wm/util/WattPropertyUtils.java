package com.wm.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reading of list-valued watt settings.
 */
public class WattPropertyUtils {

    private WattPropertyUtils() {
    }

    /**
     * A value that names an existing file gives the file's lines, else the value is a list
     * separated by commas; blanks and lines starting with '#' are skipped. Null gives an empty set.
     */
    public static Set<String> parseAsFileOrSet(String value) throws IOException {
        Set<String> out = new LinkedHashSet<String>();
        if (value == null || value.trim().length() == 0) {
            return out;
        }
        File f = new File(value.trim());
        String[] items;
        if (f.isFile()) {
            items = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).split("\\r?\\n");
        } else {
            items = value.split(",");
        }
        for (String s : items) {
            String t = s.trim();
            if (t.length() > 0 && !t.startsWith("#")) {
                out.add(t);
            }
        }
        return out;
    }
}
