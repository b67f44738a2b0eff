package com.zallador.is.json.validator;

import com.wm.app.b2b.server.ServiceException;

public interface JSONValidator {
	/**
	 * This method validates the json payload against JSON schema.
	 * 
	 * @param payload The json payload that needs to be validated
	 * 
	 * @return  A validation report containing the validation messages
	 * 
	 * @throws ServiceException
	 */
	ValidationReport validate(JSONPayload payload) throws ServiceException;
	
	/**
	 * 
	 * The underlying json schema validation library that will be used for validation. can use everit or fge as the parsing library.
	 * 
	 */
	enum parser {
		/**
		 * The factory falls back to EVERIT for any value other than FGE.
		 */
		EVERIT, FGE
	}

}
