package com.zallador.g11n.util;

import java.io.Serializable;
import java.util.IllformedLocaleException;
import java.util.Locale;

/**
 * The locale context of a session, service or invocation, written as an RFC 3066 language tag.
 * Besides a locale it can stand for the neutral context (no locale, written ""), the server
 * default ("$default") or the user default ("$user"), which the holder resolves when it runs.
 */
public class iContext implements Serializable {

    private static final long serialVersionUID = 1L;

    static final String NEUTRAL = "";
    static final String SERVER_DEFAULT = "$default";
    static final String USER_DEFAULT = "$user";

    private static final iContext NEUTRAL_CONTEXT = new iContext(NEUTRAL);

    private final String tag;

    /**
     * The user default.
     */
    public iContext() {
        this.tag = USER_DEFAULT;
    }

    /**
     * A context of an RFC 3066 tag ("en-US"), "" for neutral, or "$default" or "$user".
     *
     * @throws IllegalArgumentException if the tag is not well formed
     */
    public iContext(String rfc3066) {
        if (rfc3066 == null) {
            rfc3066 = NEUTRAL;
        }
        String t = rfc3066.trim();
        if (t.equals(NEUTRAL) || t.equals(SERVER_DEFAULT) || t.equals(USER_DEFAULT)) {
            this.tag = t;
            return;
        }
        try {
            Locale l = new Locale.Builder().setLanguageTag(t.replace('_', '-')).build();
            this.tag = l.toLanguageTag();
        } catch (IllformedLocaleException e) {
            throw new IllegalArgumentException("Invalid RFC 3066 language tag: " + rfc3066);
        }
    }

    /**
     * The context of a Java locale; a null locale gives the neutral context.
     */
    public iContext(Locale locale) {
        this.tag = locale == null || locale.getLanguage().length() == 0 ? NEUTRAL : locale.toLanguageTag();
    }

    public iContext(iContext other) {
        this.tag = other == null ? USER_DEFAULT : other.tag;
    }

    /**
     * The server's default context, that of the JVM's default locale.
     */
    public static iContext getDefault() {
        return new iContext(Locale.getDefault());
    }

    public static iContext getNeutral() {
        return NEUTRAL_CONTEXT;
    }

    public boolean isNeutral() {
        return NEUTRAL.equals(tag);
    }

    public boolean isServerDefault() {
        return SERVER_DEFAULT.equals(tag);
    }

    public boolean isUserDefault() {
        return USER_DEFAULT.equals(tag);
    }

    public String getRfc3066() {
        return tag;
    }

    /**
     * The Java locale of this context; for the neutral and default contexts, the JVM default
     * when resolve is true and the root locale otherwise.
     */
    public Locale getJavaLocale(boolean resolve) {
        if (isNeutral() || isServerDefault() || isUserDefault()) {
            return resolve ? Locale.getDefault() : Locale.ROOT;
        }
        return Locale.forLanguageTag(tag);
    }

    /**
     * The language of this context, such as "en"; "" for the neutral and default contexts.
     */
    public String getLanguage() {
        if (isNeutral() || isServerDefault() || isUserDefault()) {
            return "";
        }
        return Locale.forLanguageTag(tag).getLanguage();
    }

    /**
     * Whether the other context stands for the same locale (tags compared without regard to
     * case).
     */
    public boolean matches(iContext other) {
        return other != null && tag.equalsIgnoreCase(other.tag);
    }

    public boolean equals(Object o) {
        return o instanceof iContext && ((iContext) o).tag.equals(tag);
    }

    public int hashCode() {
        return tag.hashCode();
    }

    public String toString() {
        return tag;
    }
}
