package com.zallador.g11n.text;

import java.util.Locale;

/**
 * Reads an HTTP Accept-Language header.
 */
public class AcceptLanguage {

    /**
     * The language range of the header with the highest quality ("*" and ranges of quality 0
     * left out); "" when it names none.
     *
     * @throws IllegalArgumentException if the header is malformed
     */
    public static String getLanguage(String header) {
        if (header == null || header.trim().length() == 0) {
            return "";
        }
        String best = "";
        double bestQ = 0;
        for (Locale.LanguageRange r : Locale.LanguageRange.parse(header)) {
            if (!"*".equals(r.getRange()) && r.getWeight() > bestQ) {
                best = r.getRange();
                bestQ = r.getWeight();
            }
        }
        return best;
    }
}
