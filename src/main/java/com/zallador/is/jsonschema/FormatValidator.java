/*
 * Maps a format name to a check and runs it on a string. forFormat picks the constant by name and
 * falls back to NONE for unknown names, and NONE's check accepts everything. validate returns an
 * empty Optional when the string conforms and a message otherwise.
 */
package com.zallador.is.jsonschema;

import java.net.InetAddress;
import java.net.URI;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Optional;
import java.util.regex.Pattern;

/** Checks the "format" keyword of string schemas; unknown formats accept every string. */
public enum FormatValidator {

    NONE("unnamed-format"),
    DATE_TIME("date-time"),
    DATE("date"),
    TIME("time"),
    EMAIL("email"),
    HOSTNAME("hostname"),
    IPV4("ipv4"),
    IPV6("ipv6"),
    URI_FORMAT("uri"),
    REGEX("regex");

    private static final Pattern EMAIL_PATTERN = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Total length 1 to 253. Each dot-separated label has 1 to 63 letters, digits or hyphens and
     * starts and ends with a letter or digit.
     */
    private static final Pattern HOSTNAME_PATTERN =
            Pattern.compile("^(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*$");
    private static final Pattern IPV4_PATTERN =
            Pattern.compile("^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");

    private final String name;

    FormatValidator(String name) {
        this.name = name;
    }

    public String formatName() {
        return name;
    }

    public static FormatValidator forFormat(String format) {
        for (FormatValidator v : values()) {
            if (v != NONE && v.name.equals(format)) {
                return v;
            }
        }
        return NONE;
    }

    /** An error message for a string that is not of this format, empty when it is. */
    public Optional<String> validate(String s) {
        boolean ok;
        try {
            switch (this) {
                case DATE_TIME:
                    // Upper-casing lets a lowercase t separator or z offset parse. A parse error
                    // lands in the catch below and counts as invalid.
                    OffsetDateTime.parse(s.toUpperCase());
                    ok = true;
                    break;
                case DATE:
                    LocalDate.parse(s);
                    ok = true;
                    break;
                case TIME:
                    OffsetTime.parse(s.toUpperCase());
                    ok = true;
                    break;
                case EMAIL:
                    ok = EMAIL_PATTERN.matcher(s).matches();
                    break;
                case HOSTNAME:
                    ok = HOSTNAME_PATTERN.matcher(s).matches();
                    break;
                case IPV4:
                    ok = IPV4_PATTERN.matcher(s).matches();
                    break;
                case IPV6:
                    // Requiring a colon and only hex digits, colons and dots keeps host names and
                    // plain IPv4 text from reaching getByName. Whatever getByName throws is caught
                    // as invalid.
                    ok = s.indexOf(':') >= 0 && s.matches("[0-9A-Fa-f:.]+") && InetAddress.getByName(s) != null;
                    break;
                case URI_FORMAT:
                    // Only absolute URIs, those with a scheme, pass; a relative reference such as
                    // a/b fails.
                    ok = new URI(s).isAbsolute();
                    break;
                case REGEX:
                    // The string must be a valid Java regex.
                    Pattern.compile(s);
                    ok = true;
                    break;
                default:
                    ok = true;
            }
        } catch (Exception e) {
            ok = false;
        }
        return ok ? Optional.empty() : Optional.of("[" + s + "] is not a valid " + name);
    }
}
