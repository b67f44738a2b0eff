package com.zallador.is.json.validator;

import com.zallador.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

public class JSONValidatorFacade {
	/**
	 * Convenience method that takes the json schema and the json payload from the user validates
	 * and returns a validation report. 
	 * 
	 * @param schema  json schema against which the payload needs to be validated
	 * @param payload json payload 
	 * @param type json schema parsing library , can use everit or fge
	 * 
	 * @return A validation report
	 * 
	 * @throws ServiceException
	 */
	 public ValidationReport validate(JSONSchema schema, JSONPayload payload, JSONValidator.parser type) throws  ServiceException {	
			// A new validator is built on each call, so the schema is loaded and parsed each time.
			JSONValidatorFactory factory = JSONValidatorFactory.getInstance();
			JSONValidator validator = factory.createValidator(schema,type);
			ValidationReport report = validator.validate(payload);
			return report;
		}
}
