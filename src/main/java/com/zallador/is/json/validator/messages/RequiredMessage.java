/*
 * Formats a required failure from the report node's required and missing fields. Both are rendered
 * as JSON text and passed, required first, to the localized entry named by the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class RequiredMessage implements MessageGenerator {

	private static String KEY_REQUIRED = "required";
	private static String KEY_MISSING = "missing";

	public RequiredMessage() {
		// Default Constructor
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// If missing is ["b"], the message receives the text ["b"] with its brackets and quotes.
		// An absent field makes toString throw.
		String required = jsonNode.get(KEY_REQUIRED).toString();
		String missing = jsonNode.get(KEY_MISSING).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { required, missing },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();

	}
}
