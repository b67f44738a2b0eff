package com.wm.lang.xml.token;

/** The predefined XML entities. */
public class EntityTable
{
    /**
     * Escapes s for XML markup: &amp;, &lt; and &gt; always, and the quote characters too when
     * forAttribute is true. null gives null.
     */
    public static String getXmlString(String s, boolean forAttribute)
    {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append(forAttribute ? "&quot;" : "\""); break;
                case '\'': sb.append(forAttribute ? "&apos;" : "'"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
