/*
 * Holds the messages of the SOAP coder as a table of key and message-pattern rows, which the
 * resource bundle base reads through getContents.
 */
package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the SOAP coder.
 */
public class SoapCoderRuntimeExceptionBundle extends B2BListResourceBundle {

    /**
     * Each key is a numeric string that must match the first column of exactly one row in
     * contents.
     */
    public static final String CANT_ADD_BODY_ELEMENT = "1";
    public static final String CANT_CREATE_SOAP_MESSAGE = "2";
    public static final String ILLEGAL_INPUT_PARAMETER_VALUE = "3";
    public static final String NCNAME = "4";
    public static final String NO_ENCODING_REGISTRY = "5";
    public static final String NO_ENCODING_STYLE = "6";
    public static final String NO_ISDOC_TO_XMLSTR = "7";
    public static final String NO_SOAPMSG_TO_ISDOC = "8";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Numbered placeholders such as {0} and {1} are filled with arguments when the message is
     * formatted. For example, ILLEGAL_INPUT_PARAMETER_VALUE takes two arguments.
     */
    static final Object[][] contents = {
        {CANT_ADD_BODY_ELEMENT, "Cant add body element"},
        {CANT_CREATE_SOAP_MESSAGE, "Cant create SOAP message: {0}"},
        {ILLEGAL_INPUT_PARAMETER_VALUE, "Illegal input parameter value: {0}, {1}"},
        {NCNAME, "NCName: {0}"},
        {NO_ENCODING_REGISTRY, "No encoding registry"},
        {NO_ENCODING_STYLE, "No encoding style"},
        {NO_ISDOC_TO_XMLSTR, "No isdoc to xmlstr"},
        {NO_SOAPMSG_TO_ISDOC, "No soapmsg to isdoc"},
    };
}
