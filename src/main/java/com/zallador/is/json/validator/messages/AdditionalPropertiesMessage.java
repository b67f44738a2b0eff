/*
 * Builds the localized message for an additionalProperties failure. The node's unwanted field is
 * the single argument to the bundle entry named by the code with "JSV" stripped.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AdditionalPropertiesMessage implements MessageGenerator {

	private static final String KEY_UNWANTED = "unwanted";

	public AdditionalPropertiesMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// toString yields JSON text, so an array such as ["a","b"] keeps its brackets and quotes
		// in the message.
		String unwanted = jsonNode.get(KEY_UNWANTED).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""),unwanted,
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
	

}
