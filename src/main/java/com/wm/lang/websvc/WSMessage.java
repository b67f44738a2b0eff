/*
 * Wraps a message's Values and, once in the constructor, builds wrapper objects for its "body",
 * "headers" and "faults" entries; the getters return those stored objects and arrays directly.
 */
package com.wm.lang.websvc;

import com.wm.util.Values;

/** A message of a web service operation: its body, headers and faults. */
public class WSMessage
{
    protected final Values values;
    private WSBody body;
    private WSHeader[] headers;
    private WSFault[] faults;

    public WSMessage(Values values)
    {
        this.values = values == null ? new Values() : values;
        Values b = this.values.getValues("body");
        // Without a "body" entry the body stays null.
        body = b == null ? null : new WSBody(b);
        Values[] h = this.values.getValuesArray("headers");
        // Without "headers" the array stays null, not empty, so callers must check for null.
        if (h != null) {
            headers = new WSHeader[h.length];
            for (int i = 0; i < h.length; i++) headers[i] = new WSHeader(h[i]);
        }
        Values[] f = this.values.getValuesArray("faults");
        // Likewise, a missing "faults" entry leaves faults null.
        if (f != null) {
            faults = new WSFault[f.length];
            for (int i = 0; i < f.length; i++) faults[i] = new WSFault(f[i]);
        }
    }

    public WSBody getWSBody()
    {
        return body;
    }

    public WSHeader[] getWSHeaders()
    {
        return headers;
    }

    public WSFault[] getFaults()
    {
        return faults;
    }
}
