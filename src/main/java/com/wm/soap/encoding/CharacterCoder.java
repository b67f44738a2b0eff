/*
 * Converts between a Character and text of exactly one char.
 */
package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.SoapCoderException;

/** Codes a Character as a one-character text. */
public class CharacterCoder implements ISimpleTypeCoder
{
    public boolean isSimpleTypeCoder()
    {
        return true;
    }

    public boolean isComplexTypeCoder()
    {
        return false;
    }

    public String encode(Object value)
    {
        // Any object is encoded with toString, and null stays null.
        return value == null ? null : value.toString();
    }

    public Object decode(String text) throws SoapCoderException
    {
        // Rejects null, empty and longer text. For example, "ab" throws, and so does a character
        // made of a surrogate pair, since its length is 2.
        if (text == null || text.length() != 1) throw new SoapCoderException("Not a single character: " + text);
        return Character.valueOf(text.charAt(0));
    }
}
