package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Handler for wMRPC2 binary protocol.
 */
public class ContentHandler_RPC2
   extends BaseContentHandler
{
    /**
     * Made with a new ServerReferenceManager per handler, so references stay within one handler
     * instance.
     */
    Coder              gCoder;

    public ContentHandler_RPC2() {
        gCoder = new RPCBinCoder2(new ServerReferenceManager());
    }

    /** Read the input values from the input stream for this upload.
     */
    public Values getInputValues(InputStream is, InvokeState state) throws IOException
    {
        // Only the decode is rate-limited, and an exception from decode skips the stop call.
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
        return "application/x-wmrpc2";
    }
}
