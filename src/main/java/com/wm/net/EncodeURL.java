package com.wm.net;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Percent-encoding and decoding of URL parts and form values.
 */
public class EncodeURL {

    /** RFC 3986 reserved characters (gen-delims and sub-delims). */
    private static final String RESERVED = ":/?#[]@!$&'()*+,;=";
    private static final String UNRESERVED_MARKS = "-_.~";
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private EncodeURL() {
    }

    /** Percent-encodes every byte of the UTF-8 form except letters, digits and "-_.~". */
    public static String encode(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            int c = b & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || UNRESERVED_MARKS.indexOf(c) >= 0) {
                sb.append((char) c);
            } else {
                sb.append('%').append(HEX[c >> 4]).append(HEX[c & 0xf]);
            }
        }
        return sb.toString();
    }

    /** Decodes a form value in UTF-8: "%XX" escapes and '+' for a space. */
    public static String decode(String s) {
        try {
            return decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Decodes a form value in the given encoding: "%XX" escapes and '+' for a space. */
    public static String decode(String s, String enc) throws UnsupportedEncodingException {
        if (s == null) {
            return null;
        }
        return unescape(s.getBytes("ISO-8859-1"), enc == null ? "UTF-8" : enc, -1, true, true);
    }

    /** Decodes UTF-8 bytes: every "%XX" escape, and '+' as a space. */
    public static String unescape(byte[] b) throws UnsupportedEncodingException {
        return unescape(b, "UTF-8", -1, true, true);
    }

    /**
     * Decodes the first len bytes (all with len -1) into a string in the given encoding.
     * decodeReserved false keeps the escapes of reserved characters ("%2F" stays "%2F");
     * decodePlus turns '+' into a space.
     */
    public static String unescape(byte[] b, String enc, int len, boolean decodeReserved, boolean decodePlus)
            throws UnsupportedEncodingException {
        if (b == null) {
            return null;
        }
        int n = (len < 0 || len > b.length) ? b.length : len;
        ByteArrayOutputStream out = new ByteArrayOutputStream(n);
        for (int i = 0; i < n; i++) {
            int c = b[i] & 0xff;
            if (c == '+' && decodePlus) {
                out.write(' ');
            } else if (c == '%' && i + 2 < n && hex(b[i + 1]) >= 0 && hex(b[i + 2]) >= 0) {
                int v = (hex(b[i + 1]) << 4) | hex(b[i + 2]);
                if (!decodeReserved && RESERVED.indexOf(v) >= 0) {
                    out.write(b, i, 3);
                } else {
                    out.write(v);
                }
                i += 2;
            } else {
                out.write(c);
            }
        }
        return out.toString(enc);
    }

    private static int hex(byte b) {
        int c = b & 0xff;
        if (c >= '0' && c <= '9') {
            return c - '0';
        }
        if (c >= 'a' && c <= 'f') {
            return c - 'a' + 10;
        }
        if (c >= 'A' && c <= 'F') {
            return c - 'A' + 10;
        }
        return -1;
    }
}
