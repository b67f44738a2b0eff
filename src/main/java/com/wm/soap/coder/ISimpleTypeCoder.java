package com.wm.soap.coder;

/** Codes a value of a simple type as element text. */
public interface ISimpleTypeCoder extends ITypeCoder
{
    String encode(Object value);

    Object decode(String text) throws SoapCoderException;
}
