/*
 * Formats an anyOf failure with one argument: the node's nrSchemas value as JSON text, looked up
 * under the code's name minus every "JSV" substring.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AnyOfMessage implements MessageGenerator {
	
	private static final String KEY_NUM_SCHEMAS = "nrSchemas";

	public AnyOfMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// A missing nrSchemas field makes get return null and toString throw.
		String nrSchemas = jsonNode.get(KEY_NUM_SCHEMAS).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), nrSchemas,
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
