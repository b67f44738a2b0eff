package com.wm.soap.coder;

/** Codes values of one type for SOAP encoding. */
public interface ITypeCoder
{
    boolean isSimpleTypeCoder();

    boolean isComplexTypeCoder();
}
