/*
 * Formats a dependencies failure. The report node's property and missing fields are rendered as
 * JSON text and passed, in that order, to the localized entry for the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class DependenciesMessage implements MessageGenerator {

	private static final String KEY_PROPERTY = "property";
	private static final String KEY_MISSING = "missing";

	public DependenciesMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// A string property keeps its JSON quotes, so a property a appears as "a".
		String property = jsonNode.get(KEY_PROPERTY).toString();
		String missing = jsonNode.get(KEY_MISSING).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { property, missing },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
