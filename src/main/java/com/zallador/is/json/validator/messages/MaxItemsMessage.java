/*
 * Formats a maxItems failure. The limit comes first and the found count second in the argument
 * array handed to the localized entry for the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MaxItemsMessage implements MessageGenerator {

	private static final String KEY_MAX_ITEMS = "maxItems";
	private static final String KEY_FOUND = "found";
	public MaxItemsMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// The fields are read as found, then maxItems, but the array order is what the message
		// receives. Both must be present or toString throws.
		String found = jsonNode.get(KEY_FOUND).toString();
		String maxItems = jsonNode.get(KEY_MAX_ITEMS).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { maxItems, found },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
