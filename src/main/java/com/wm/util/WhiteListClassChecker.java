/*
 * Keeps, for each whitelist file, the class names it lists, and writes out the union of all of
 * them. add reads a file and replaces any earlier set for the same file, remove drops that file's
 * set, and dumpRuntimeClasses merges every set still held. All three are synchronized on the class
 * and share the static map.
 */
package com.wm.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The classes that packages allow to be instantiated from coded data (each package's
 * config/whitelistclasses.xml, whose class names are the text of its elements), by file.
 */
public class WhiteListClassChecker {

    /**
     * Matches only a dotted name that is the whole text of an element, with surrounding blanks
     * allowed. For example, "<class> com.a.B </class>" gives "com.a.B", while ">Foo<" has no dot
     * and is skipped.
     */
    private static final Pattern CLASS_NAME = Pattern.compile(">\\s*([A-Za-z_$][\\w$]*(?:\\.[A-Za-z_$][\\w$]*)+)\\s*<");
    private static final Map<String, Set<String>> byFile = new HashMap<String, Set<String>>();

    private WhiteListClassChecker() {
    }

    public static synchronized void add(File f) throws IOException {
        String xml = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        Set<String> names = new TreeSet<String>();
        Matcher m = CLASS_NAME.matcher(xml);
        while (m.find()) {
            names.add(m.group(1));
        }
        // The canonical path is the key, so one file reached by two paths stays a single entry.
        byFile.put(f.getCanonicalPath(), names);
    }

    public static synchronized void remove(File f) throws IOException {
        byFile.remove(f.getCanonicalPath());
    }

    /** Writes every allowed class, sorted, as an XML list. */
    public static synchronized void dumpRuntimeClasses(File f) throws IOException {
        // The TreeSet drops names listed by several files and sorts the rest.
        Set<String> all = new TreeSet<String>();
        for (Set<String> s : byFile.values()) {
            all.addAll(s);
        }
        // Any existing file is overwritten, and the finally block closes the writer even when a
        // write fails.
        Writer w = new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8);
        try {
            w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classes>\n");
            for (String c : all) {
                w.write("  <class>" + c + "</class>\n");
            }
            w.write("</classes>\n");
        } finally {
            w.close();
        }
    }
}
