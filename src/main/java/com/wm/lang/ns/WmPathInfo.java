/*
 * Splits a path string into WmPathItem steps. parsePath breaks the string on each '/' that is
 * outside single quotes, using split, and skips empty parts. Each remaining part goes to
 * parseItem, which reads the name, an optional trailing [n] index and an optional ;type;dim;nsName
 * annotation. Bad numbers fall back to defaults through parseInt instead of throwing, and no state
 * is shared.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses pipeline paths: "a/b[1]/c" or the annotated form "/a;2;0/b;1;0;folder:doc". A name may
 * hold '/' when it is quoted with '\''; a leading '/' is optional.
 */
public class WmPathInfo {

    protected WmPathInfo() {
    }

    public static WmPathItem[] parsePath(String path) {
        List<WmPathItem> items = new ArrayList<>();
        if (path == null) {
            return new WmPathItem[0];
        }
        for (String part : split(path)) {
            // Empty parts come from a leading, trailing or doubled '/': "/a//b" splits to "", "a",
            // "", "b" and yields two steps.
            if (part.length() == 0) {
                continue;
            }
            items.add(parseItem(part));
        }
        return items.toArray(new WmPathItem[0]);
    }

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < path.length(); i++) {
            char c = path.charAt(i);
            // Quotes only flip the flag and are dropped, so "'x/y'/z" gives the parts "x/y" and
            // "z". An unclosed quote keeps the rest of the path in one part.
            if (c == '\'') {
                quoted = !quoted;
            } else if (c == '/' && !quoted) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    static WmPathItem parseItem(String part) {
        String[] semi = part.split(";", -1);
        String name = semi[0];
        int type = 0;
        int dim = 0;
        String nsName = null;
        boolean annotated = semi.length > 1;
        if (annotated) {
            type = parseInt(semi[1], 0);
            if (semi.length > 2) {
                dim = parseInt(semi[2], 0);
            }
            if (semi.length > 3 && semi[3].length() > 0) {
                nsName = semi[3];
            }
        }
        int index = -1;
        int lb = name.lastIndexOf('[');
        // The index is taken from the text before the first ';', so "b[1];2;0" gives name "b",
        // index 1, type 2 and dimension 0. A '[' at position 0, or a non-number as in "a[x]",
        // leaves the name whole.
        if (lb > 0 && name.endsWith("]")) {
            index = parseInt(name.substring(lb + 1, name.length() - 1), -1);
            if (index >= 0) {
                name = name.substring(0, lb);
            }
        }
        return new WmPathItem(name, index, type, dim, nsName, annotated);
    }

    /**
     * Surrounding whitespace is ignored, and text that is not an int or is out of int range gives
     * dflt.
     */
    static int parseInt(String s, int dflt) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }
}
