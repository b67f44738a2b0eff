/*
 * Converts binary attachment objects to and from their base64 text form.
 */
package com.wm.soap.encoding;

import com.wm.soap.coder.ISimpleTypeCoder;
import com.wm.soap.coder.SoapCoderException;
import com.wm.util.XOPObject;

/** Codes binary attachment content as base64 text. */
public class XOPObjectCoder implements ISimpleTypeCoder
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
        // The value must be an XOPObject; any other type fails with ClassCastException.
        return value == null ? null : ((XOPObject) value).getBase64EncodedContent();
    }

    public Object decode(String text) throws SoapCoderException
    {
        try {
            // The XOPObject constructor checks the text. Its IllegalArgumentException is rethrown
            // as SoapCoderException.
            return new XOPObject(text);
        } catch (IllegalArgumentException e) {
            throw new SoapCoderException("Not base64 content", e);
        }
    }
}
