package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * A Data Processor processes/transforms the data being passed to and 
 * received from the target service.  
 */

public interface DataProcessor {
	/**
	 * This method will be called just before the input data
	 * gets passed on to the target service.
	 * @param data
	 * 	The input data.
	 *  @param svctoInvoke
	 * 	The target service.
	 * @param http
	 * 	The <code>ProtocolState</code> object of the incoming request.
	 * @param contentHandler
	 * 	The <code>ContentHandler</code> that may be used for decoding.
	 * @return
	 * 	 Input data massaged by the <code>DataProcessor</code>.
	 * @throws AccessException
	 * @throws ServiceException
	 */
       
	default Values massageInput(Values data,
			NSName svctoInvoke,
			ProtocolState http,
			ContentHandler contentHandler) throws AccessException,ServiceException{
		// Default passes the input through unchanged, so implementers need only override the side
		// they transform.
		return data;
	}
	
	
	
	/**
	 * This method will be called just before the output data
	 * gets returned from the target service.  
	 * @param data
	 * 	Output data from the invoked service.
	 * @param servicePerformed
	 * 	The service that was invoked.
	 * @param http
	 * 	The <code>ProtocolState</code> object of the incoming request.
	 * @return
	 * 	Output data massaged by the <code>DataProcessor</code>
	 * @throws AccessException
	 * @throws ServiceException
	 */
	default Values massageOutput(Values data,NSName servicePerformed,ProtocolState http) throws AccessException,ServiceException
	{
		return data;
	}
}
