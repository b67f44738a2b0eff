/*
 * Fallback generator that ignores the code and returns the node's message field as plain text.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;

public class DefaultMessage implements MessageGenerator {

	private String KEY_MESSAGE = "message";

	public DefaultMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// asText, unlike the toString used by the other generators, returns a string value without
		// its JSON quotes.
		return jsonNode.get(KEY_MESSAGE).asText();
	}

}
