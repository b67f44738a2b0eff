package com.wm.lang.widl;

/** Checks of XML names. */
public class ParseName
{
    private static boolean isNameStart(char c)
    {
        return Character.isLetter(c) || c == '_' || c == ':';
    }

    private static boolean isNameChar(char c)
    {
        return isNameStart(c) || Character.isDigit(c) || c == '.' || c == '-' || c == '\u00B7'
                || Character.getType(c) == Character.NON_SPACING_MARK || Character.getType(c) == Character.COMBINING_SPACING_MARK;
    }

    /** Whether s is an XML name (which may hold colons). */
    public static boolean isValidLongName(String s)
    {
        if (s == null || s.length() == 0 || !isNameStart(s.charAt(0))) return false;
        for (int i = 1; i < s.length(); i++) {
            if (!isNameChar(s.charAt(i))) return false;
        }
        return true;
    }

    /** Whether s is an XML name without colons, as a namespace prefix must be. */
    public static boolean isValidName(String s)
    {
        return isValidLongName(s) && s.indexOf(':') < 0;
    }
}
