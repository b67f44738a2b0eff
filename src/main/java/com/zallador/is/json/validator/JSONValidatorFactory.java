/*
 * Hands out a single lazily created factory that maps a parser choice to a validator. FGE yields
 * JSONValidatorImpl, while EVERIT and any other value yield JsonValidatorEverit. Every
 * createValidator call builds a new validator, which reads and compiles the schema in its
 * constructor.
 */
package com.zallador.is.json.validator;

import com.zallador.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

public class JSONValidatorFactory {

	private static JSONValidatorFactory jsonValidatorFactory = null;
	
	private JSONValidatorFactory() {

	}
	
	public static JSONValidatorFactory getInstance() {		
		if(jsonValidatorFactory == null) {
			jsonValidatorFactory =new JSONValidatorFactory(); 
		}
		return jsonValidatorFactory;
	}
	
	JSONValidator createValidator(JSONSchema schema, JSONValidator.parser type) throws ServiceException {
		// Switching on a null enum throws NullPointerException, so callers must pass a parser
		// value.
		switch (type) {
		case FGE:
			return new JSONValidatorImpl(schema);		
		case EVERIT :
		   	return new JsonValidatorEverit(schema);
		default:
			return new JsonValidatorEverit(schema);
		} 
	}
}
