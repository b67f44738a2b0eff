package com.wm.lang.wsdl;

/** The message exchange pattern of a WSDL operation. */
public enum MEPType
{
    MEP_URI_IN_ONLY("http://www.w3.org/ns/wsdl/in-only"),
    MEP_URI_ROBUST_IN_ONLY("http://www.w3.org/ns/wsdl/robust-in-only"),
    MEP_URI_IN_OUT("http://www.w3.org/ns/wsdl/in-out");

    private final String uri;

    MEPType(String uri)
    {
        this.uri = uri;
    }

    public String getURI()
    {
        return uri;
    }

    /** The pattern of uri (a WSDL 2.0 MEP URI or a constant name); in-out when it is not known. */
    public static MEPType fromURI(String uri)
    {
        if (uri != null) {
            for (MEPType t : values()) {
                if (t.uri.equals(uri) || t.name().equals(uri)) return t;
            }
        }
        return MEP_URI_IN_OUT;
    }
}
