package com.wm.soap.coder;

import com.wm.util.Name;

import java.io.Writer;

/** The encoding styles that the SOAP coders know: SOAP 1.1 encoding. */
public class EncodingStyles
{
    private static final EncodingStyles current = new EncodingStyles();

    private final EncodingRegistry soapEncoding = EncodingRegistry.createSoapEncodingRegistry();

    public static EncodingStyles current()
    {
        return current;
    }

    private static boolean isSoapEncoding(Name style)
    {
        if (style == null) return false;
        String s = style.toString().trim();
        // an encodingStyle attribute may list several URIs; the first one counts
        int sp = s.indexOf(' ');
        if (sp > 0) s = s.substring(0, sp);
        return s.startsWith(SoapConstants.SOAP_ENCODING_11_URI);
    }

    /** The registry of style, or null for a style that is not known. */
    public EncodingRegistry getEncodingRegistry(Name style)
    {
        return isSoapEncoding(style) ? soapEncoding : null;
    }

    /** An encoder writing style to writer, or null for a style that is not known. */
    public static StyleEncoder createStyleEncoder(Name style, Writer writer, Context context)
    {
        return isSoapEncoding(style) ? new SoapStyleEncoder(writer, context) : null;
    }

    /** A decoder of style, or null for a style that is not known. */
    public static StyleDecoder createStyleDecoder(Name style, Context context)
    {
        return isSoapEncoding(style) ? new SoapStyleDecoder(context) : null;
    }
}
