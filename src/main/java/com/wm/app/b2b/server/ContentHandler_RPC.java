package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Handler for wMRPC binary protocol.
 */
public class ContentHandler_RPC
   extends BaseContentHandler
{
    /**
     * One coder per handler instance; the factory makes a fresh handler for each lookup.
     */
    Coder              gCoder;

    public ContentHandler_RPC() {
        gCoder = new RPCBinCoder();
    }

    /** Read the input values from the input stream for this upload.
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException
    {
        // Rate enforcement only covers decoding. If decode throws, the stop call is skipped.
        startTransmissionRateEnforcement(is);
        Values values = gCoder.decode(is);
        stopTransmissionRateEnforcement(is);
        return values;
    }

    /** Write the output values to the result stream for this upload.
     */
    public void putOutputValues(OutputStream os, Values out, InvokeState state)
        throws IOException
    {
        gCoder.encode(os, out);
    }


    public String        getContentType()
    {
        return "application/x-wmrpc";
    }
}
