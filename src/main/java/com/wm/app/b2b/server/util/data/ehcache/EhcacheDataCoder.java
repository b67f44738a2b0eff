/*
 * Converts objects to and from byte arrays with BinaryCodec. current() returns a fresh instance on
 * each call, so callers never share its reference manager or output buffer.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.data.DataException;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;
import com.wm.util.io.ByteOutputBuffer;

import java.io.ByteArrayInputStream;

final class EhcacheDataCoder {
    private SimpleReferenceManager srm = new SimpleReferenceManager();
    private ByteOutputBuffer bob = new ByteOutputBuffer();
    private BinaryCodec bc = new BinaryCodec();
    
    public static EhcacheDataCoder current() {
       return new EhcacheDataCoder();
    }

    public EhcacheDataCoder() {}


    public Object decode(byte[] b) throws DataException {
        
        try{
        	Object ret = bc.decode(new ByteArrayInputStream(b), srm);
        	return ret;
        }
        catch(Exception e){
        	// Decode failures are printed together with the input bytes and then rethrown inside a
        	// DataException.
        	e.printStackTrace();
        	System.out.println("b=" + b);
        	System.out.println("b.len=" + b.length);
        	System.out.println("b.str=" + new String(b));
        	throw new DataException(e);
        }
    }

    public byte[] encode(Object obj) throws DataException {
        try{
          bc.encode(obj, bob, srm);
          byte[] ret = bob.toByteArray();
          // Resetting after the copy lets the next encode on this instance start from an empty
          // buffer.
          bob.reset();
          return ret;
        }
        catch(Exception e){
          throw new DataException(e);
        }
    }
}
