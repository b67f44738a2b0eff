package com.zallador.is.json.validator;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * This class is the default message that will be returned if
 * any message code is not explicitly defined.
 * 
 *
 */
public class DefaultMessage implements MessageGenerator {
	
	private String KEY_MESSAGE = "message";

	/**
	 * Returns the "message" field as is; a node without that field makes get return null and
	 * asText throw.
	 */
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		return jsonNode.get(KEY_MESSAGE).asText();
	}
	
	
}
