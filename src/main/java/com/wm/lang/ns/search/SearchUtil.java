package com.wm.lang.ns.search;

import com.wm.lang.ns.NSSignature;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds and renames the pipeline variables (%path%) in the texts and conditions of flows.
 */
public class SearchUtil {

    private static final Pattern VARIABLE = Pattern.compile("%([^%]+)%");

    private SearchUtil() {
    }

    /**
     * Whether the text holds a variable.
     */
    public static boolean isExpression(String text) {
        return text != null && VARIABLE.matcher(text).find();
    }

    /**
     * The paths of the variables in the text; without indexes ("a[0]/b" gives "a/b") when
     * stripIndexes.
     */
    public static List<String> getPathFromExpression(String text, boolean stripIndexes) {
        List<String> paths = new ArrayList<>();
        if (text == null) {
            return paths;
        }
        Matcher m = VARIABLE.matcher(text);
        while (m.find()) {
            String p = m.group(1);
            paths.add(stripIndexes ? p.replaceAll("\\[[^\\]]*\\]", "") : p);
        }
        return paths;
    }

    /**
     * The text with the field oldName renamed to newName in its variables; the rename applies to
     * variables under subPath when one is given. Null when nothing changed.
     */
    public static String replaceStringInExpressionUsingSimple(String text, String oldName, String newName,
            String subPath, NSSignature sig) {
        return replace(text, oldName, newName, subPath);
    }

    /**
     * As replaceStringInExpressionUsingSimple, for the conditions of branches and filters.
     */
    public static String replaceStringInExpressionUsingEE(String text, String oldName, String newName,
            String subPath, NSSignature sig) {
        return replace(text, oldName, newName, subPath);
    }

    public static String replaceStringInExpressionUsingEE(String text, String oldName, String newName,
            String subPath, Object context) {
        return replace(text, oldName, newName, subPath);
    }

    private static String replace(String text, String oldName, String newName, String subPath) {
        if (text == null || oldName == null || newName == null) {
            return null;
        }
        String under = subPath == null ? null : subPath.replaceAll(";[^/]*", "").replaceAll("^/", "");
        Matcher m = VARIABLE.matcher(text);
        StringBuffer sb = new StringBuffer();
        boolean changed = false;
        while (m.find()) {
            String path = m.group(1);
            String plain = path.replaceAll("\\[[^\\]]*\\]", "");
            String[] words = path.split("/");
            boolean applies = under == null || under.length() == 0 || (plain + "/").startsWith(under + "/") || (under + "/").startsWith(plain + "/");
            if (applies) {
                for (int i = 0; i < words.length; i++) {
                    String w = words[i];
                    String base = w.replaceAll("\\[[^\\]]*\\]$", "");
                    if (base.equals(oldName)) {
                        words[i] = newName + w.substring(base.length());
                        changed = true;
                    }
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement("%" + String.join("/", words) + "%"));
        }
        m.appendTail(sb);
        return changed ? sb.toString() : null;
    }
}
