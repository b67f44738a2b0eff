package com.wm.lang.websvc;

import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

/** A header part of a web service message. */
public class WSHeader
{
    protected final Values values;

    public WSHeader(Values values)
    {
        this.values = values == null ? new Values() : values;
    }

    public String getName()
    {
        return values.getString("name");
    }

    public String getDocType()
    {
        return values.getString("docType");
    }

    public void setDocType(String docType)
    {
        values.put("docType", docType);
    }

    /** Whether a client added the header to the descriptor, instead of the WSDL declaring it. */
    public boolean isAddedByClient()
    {
        return values.getBoolean("addedByClient", false);
    }

    public NSRecord getNSRecord()
    {
        return WSBody.lookupRecord(getDocType());
    }
}
