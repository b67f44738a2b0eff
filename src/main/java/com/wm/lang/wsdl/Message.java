package com.wm.lang.wsdl;

import com.wm.lang.ns.NSRecord;
import com.wm.util.QName;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A WSDL message: a name and its parts. A message made from a service or document type keeps
 * the record it describes instead of parts, and the way it is to be written (SOAP RPC array,
 * HTTP GET/POST, schema locations).
 */
public class Message
{
    private QName qname;
    private Part[] parts;
    private NSRecord nsRecord;
    private String typeNameURI;
    private boolean useSoapArray;
    private boolean useSoapRpc;
    private boolean useHttpGetPost;
    private final Map<String, String> xsdUrls = new LinkedHashMap<>();

    public static Message create(QName qname, Part[] parts)
    {
        Message m = new Message();
        m.qname = qname;
        m.parts = parts;
        return m;
    }

    public QName getQName()
    {
        return qname;
    }

    public Part[] getParts()
    {
        return parts;
    }

    /** The part of this name, or null. */
    public Part getPart(String name)
    {
        if (parts != null && name != null) {
            for (Part p : parts) {
                if (p != null && name.equals(p.getName())) {
                    return p;
                }
            }
        }
        return null;
    }

    /**
     * Node name of the document type made from some parts of this message: the message's local
     * name followed by "_" and each part name.
     */
    public String getRecordName(String[] partNames)
    {
        StringBuilder sb = new StringBuilder(qname == null ? "" : qname.getNCName());
        if (partNames != null) {
            for (String p : partNames) {
                if (p != null) {
                    sb.append('_').append(p);
                }
            }
        }
        return sb.toString();
    }

    public void setNSRecord(NSRecord nsRecord)
    {
        this.nsRecord = nsRecord;
    }

    public String getTypeNameURI()
    {
        return typeNameURI;
    }

    public void setTypeNameURI(String typeNameURI)
    {
        this.typeNameURI = typeNameURI;
    }

    public void setUseSoapArray(boolean useSoapArray)
    {
        this.useSoapArray = useSoapArray;
    }

    public void setUseSoapRpc(boolean useSoapRpc)
    {
        this.useSoapRpc = useSoapRpc;
    }

    public void setUseHttpGetPost(boolean useHttpGetPost)
    {
        this.useHttpGetPost = useHttpGetPost;
    }

    /** Records the schema (by its content or name) and where it is to be found. */
    public void addXSDUrl(String xsd, String location)
    {
        if (xsd != null) {
            xsdUrls.put(xsd, location);
        }
    }
}
