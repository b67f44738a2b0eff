package com.wm.lang.websvc;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/** The body part of a web service message: the document type that describes its content. */
public class WSBody
{
    /** Owner types of the body's document type. */
    public static final int OWNER_NONE = 0;
    public static final int OWNER_SERVICE = 1;
    public static final int OWNER_DOCTYPE = 2;
    public static final int OWNER_WSD = 3;

    protected final Values values;

    public WSBody(Values values)
    {
        this.values = values == null ? new Values() : values;
    }

    public Values getValues()
    {
        return values;
    }

    public String getName()
    {
        return values.getString("name");
    }

    /** The name of the document type the body had before the descriptor was made from a WSDL. */
    public String getOriginalDocName()
    {
        return values.getString("originalDocName");
    }

    public String getAction()
    {
        return values.getString("action");
    }

    public String getDocType()
    {
        return values.getString("docType");
    }

    public void setDocType(String docType)
    {
        values.put("docType", docType);
    }

    /** The node that owns the document type: a service, a document type or the descriptor. */
    public String get_nsOwnerName()
    {
        return values.getString("nsOwnerName");
    }

    public int get_nsOwnerType()
    {
        return values.getInt("nsOwnerType", OWNER_NONE);
    }

    /** Makes name, owned as ownerType, the document type of the body. */
    public void setNSRecord(String name, int ownerType)
    {
        values.put("docType", name);
        values.put("nsOwnerType", ownerType);
    }

    /** The document type of the body, looked up in the server namespace; null when missing. */
    public NSRecord getNSRecord()
    {
        return lookupRecord(getDocType());
    }

    static NSRecord lookupRecord(String name)
    {
        if (name == null || name.length() == 0) return null;
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        NSNode node = ns == null ? null : ns.getNode(NSName.create(name));
        return node instanceof NSRecord ? (NSRecord) node : null;
    }
}
