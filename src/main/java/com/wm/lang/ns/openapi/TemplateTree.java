package com.wm.lang.ns.openapi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The path templates of an OpenAPI document ("/orders/{id}").
 */
public class TemplateTree {

    private static final Pattern PARAM = Pattern.compile("\\{[^}/]+\\}");

    private TemplateTree() {
    }

    /**
     * The regular expression a path template stands for: each {name} matches one path segment
     * (a group), the rest matches itself.
     */
    public static String getRegularizedTemplate(String template) {
        if (template == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = PARAM.matcher(template);
        int last = 0;
        while (m.find()) {
            sb.append(Pattern.quote(template.substring(last, m.start())));
            sb.append("([^/]+)");
            last = m.end();
        }
        sb.append(Pattern.quote(template.substring(last)));
        return sb.toString();
    }
}
