package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The server's character encodings (watt.server.netEncoding, fileEncoding, logEncoding) and
 * the escaping of text put into HTML.
 */
public class EncUtil {

    private static final Pattern DECLARED = Pattern.compile(
            "(?:<\\?xml[^>]*encoding\\s*=\\s*[\"']([\\w.:-]+)[\"'])|(?:<meta[^>]*charset\\s*=\\s*[\"']?([\\w.:-]+))",
            Pattern.CASE_INSENSITIVE);

    private EncUtil() {
    }

    private static Charset charset(String name, Charset def) {
        try {
            return (name == null || name.trim().length() == 0) ? def : Charset.forName(name.trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    public static String getNetEncoding() {
        return charset(Config.getProperty("watt.server.netEncoding"), StandardCharsets.UTF_8).name();
    }

    public static String getFileEncoding() {
        return charset(Config.getProperty("watt.server.fileEncoding"), Charset.defaultCharset()).name();
    }

    public static String getXmlEncoding() {
        return charset(Config.getProperty("watt.server.xmlEncoding"), StandardCharsets.UTF_8).name();
    }

    public static byte[] getNetBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(charset(getNetEncoding(), StandardCharsets.UTF_8));
    }

    public static byte[] getLogBytes(String s) {
        return s == null ? new byte[0] : s.getBytes(charset(Config.getProperty("watt.server.logEncoding"), StandardCharsets.UTF_8));
    }

    public static String getFileString(byte[] b) {
        return b == null ? null : new String(b, charset(getFileEncoding(), Charset.defaultCharset()));
    }

    /** Escapes the characters that have a meaning in HTML. */
    public static String filterHTML(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&#39;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /** As filterHTML, also for text that ends up in attributes and scripts (parentheses, '/'). */
    public static String filterXSSHTML(String s) {
        String f = filterHTML(s);
        return f == null ? null : f.replace("(", "&#40;").replace(")", "&#41;").replace("/", "&#47;");
    }

    /** Removes CR and LF, so the text stays on one line (a header or log line). */
    public static String filterNewLineChars(String s) {
        return s == null ? null : s.replace("\r", "").replace("\n", "");
    }

    /** Unicode normalization form C; null stays null. */
    public static String normalize(String s) {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /** Decodes %XX escapes (UTF-8) and '+'. */
    public static String decodeURL(String s) {
        return com.wm.net.EncodeURL.decode(s);
    }

    /** The encoding that an XML prolog or an HTML meta element declares, or null. */
    public static String getDocEncoding(char[] data, boolean isXml) {
        if (data == null) {
            return null;
        }
        String head = new String(data, 0, Math.min(data.length, 1024));
        Matcher m = DECLARED.matcher(head);
        while (m.find()) {
            String enc = m.group(1) != null ? m.group(1) : m.group(2);
            if (isXml ? m.group(1) != null : true) {
                return enc;
            }
        }
        return null;
    }

    /** The encoding of a text file: by its byte order mark, else its XML declaration, else the file encoding. */
    public static String detectEncoding(File f) throws IOException {
        byte[] head = new byte[1024];
        int n;
        InputStream is = new FileInputStream(f);
        try {
            n = is.read(head);
        } finally {
            is.close();
        }
        if (n >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (n >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        if (n >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        if (n > 0) {
            String declared = getDocEncoding(new String(head, 0, n, StandardCharsets.ISO_8859_1).toCharArray(), true);
            if (declared != null) {
                return declared;
            }
        }
        return getFileEncoding();
    }
}
