/*
 * Reads a fault's name, action, document type and client-added flag from keys of its Values map;
 * getNSRecord turns the document type name into a record through WSBody.
 */
package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/** A fault of a web service operation. */
public class WSFault
{
    protected final Values values;

    public WSFault(Values values)
    {
        // A null map is replaced by an empty one, so getters never dereference null.
        this.values = values == null ? new Values() : values;
    }

    public String getName()
    {
        return values.getString("name");
    }

    /** The WS-Addressing action of the fault, or null. */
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

    public boolean isAddedByClient()
    {
        // A missing flag counts as false.
        return values.getBoolean("addedByClient", false);
    }

    public NSRecord getNSRecord()
    {
        return WSBody.lookupRecord(getDocType());
    }
}
