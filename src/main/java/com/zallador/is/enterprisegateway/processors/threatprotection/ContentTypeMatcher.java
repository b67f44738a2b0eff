/*
 * Checks whether a content-type value contains any candidate string, ignoring case, rather than
 * comparing for exact equality.
 */
package com.zallador.is.enterprisegateway.processors.threatprotection;

import java.util.Collection;
import java.util.Locale;

public class ContentTypeMatcher {
    public static boolean matches(String contentType, Collection<String> candidates) {
        // A null content type or candidate collection counts as no match rather than throwing.
        if (contentType == null || candidates == null) return false;

        for (String candidate : candidates) {
            // Substring check, so "Application/JSON; charset=UTF-8" matches candidate "json";
            // Locale.ROOT keeps lowercasing independent of the default locale.
            if (contentType.toLowerCase(Locale.ROOT).contains(candidate.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }
}
