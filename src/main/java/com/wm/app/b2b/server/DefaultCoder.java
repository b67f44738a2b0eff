package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** 
 * Default coder used when a mime type cannot be mapped to a coder. 
 */

public class DefaultCoder extends Coder
{
	/**
	 * Key under which the decoded input stream is placed in the pipeline.
	 */
	public static final String KEY_INPUTSTREAM = "contentStream";
    /**
     * Package-private and mutable, so the content type reported can be changed by classes in this
     * package.
     */
    String ctype = "text/plain";

    public String getContentType()
    {
        return ctype;
    }

    
    @Override
    public void encode(OutputStream os, Values pipeline) throws InvalidDatatypeException, IOException {
        // use old coder as default
        CGIBinCoder cgicoder = new CGIBinCoder();
        cgicoder.encode(os, pipeline);
    }
    
    @Override
    public Values decode(InputStream is) throws InvalidDatatypeException, IOException {
        Values values = new Values();
        // return the stream itself as the value of KEY_INPUTSTREAM key.
        values.put(KEY_INPUTSTREAM, is);
        return values;
    }
}
