package com.zallador.is.json.validator;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.json.IJSONSchemaValidator;
import com.wm.lang.schema.json.JsonSchemaValidatorProxy;

/**
 *  It's the implementation of webMethods' JSON schema validation proxy. 
 * 	This implementation is used to glue JSON document validation of webMethods with the
 *  pub.json.schema:validate service. 
 */
public class JSONSchemaValidatorProxyImpl implements IJSONSchemaValidator {

	/**
	 *	Instance of the IJSONSchemaValidator implementation. 
	 */
	final static IJSONSchemaValidator instance = new JSONSchemaValidatorProxyImpl();

	/**
	 * 	Initialize JSON schema validation proxy.
	 *
	 */
	public static void init() {
		// Registers the single shared instance with the platform proxy; validation through the
		// proxy only reaches this class after init has run.
		JsonSchemaValidatorProxy.getInstance().setValidator(instance);
	}

	/**
	 * 	Calls the pub.json.schema:validate service using 
	 * 	the parameters passed in through the pipe. 
	 *   
	 */
	public IData validate(IData pipe) {
		IData result = null;
		try {
		   // Returns null on any failure, so callers must treat null as "not validated". Only
		   // non-service exceptions are printed.
		   result = Service.doInvoke("pub.json.schema", "validate", pipe);
		} catch (ServiceException e) {
			// Service errors are ignored; null is returned.
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 *	Checks if the given field is a JSON record type. 
	 */
	@Override
	public boolean isJson(NSField nsr) {
		// The field name is resolved as a namespace node; a name with no matching node counts as
		// not JSON.
		NSName nodeName = NSName.create(nsr.getName());
		NSRecord rec = (NSRecord)Namespace.current().getNode(nodeName);
		
		if (rec != null) {
			return rec.isJson();
		}
		else {
			return false;
		}
	}
}
