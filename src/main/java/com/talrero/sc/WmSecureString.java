package com.talrero.sc;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A secret (such as a password) kept as characters that can be erased once no longer needed,
 * instead of an immutable String.
 */
public class WmSecureString {

    private char[] chars;

    public WmSecureString(char[] chars) {
        this.chars = chars == null ? new char[0] : chars.clone();
    }

    public WmSecureString(String s) {
        this.chars = s == null ? new char[0] : s.toCharArray();
    }

    /** A copy of the characters. */
    public char[] getChars() {
        return chars.clone();
    }

    /** The characters in UTF-8. */
    public byte[] toByteArray() {
        ByteBuffer b = StandardCharsets.UTF_8.encode(CharBuffer.wrap(chars));
        byte[] out = new byte[b.remaining()];
        b.get(out);
        if (b.hasArray())
            Arrays.fill(b.array(), (byte) 0);
        return out;
    }

    public int length() {
        return chars.length;
    }

    /** Overwrites the characters; the string is empty afterwards. */
    public void erase() {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }

    public boolean equals(Object o) {
        return o instanceof WmSecureString && Arrays.equals(chars, ((WmSecureString) o).chars);
    }

    public int hashCode() {
        return Arrays.hashCode(chars);
    }

    public String toString() {
        return new String(chars);
    }
}
