/*
 * Formats a minItems failure. The minimum count comes first and the found count second in the
 * argument array passed to the localized entry for the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinItemsMessage implements MessageGenerator {

	private static final String KEY_MIN_ITEMS = "minItems";
	private static final String KEY_FOUND = "found";
	public MinItemsMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both fields must exist, since get returns null for absent keys. For minItems 2 and found
		// 0, the array is ["2","0"].
		String found = jsonNode.get(KEY_FOUND).toString();
		String minItems = jsonNode.get(KEY_MIN_ITEMS).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { minItems , found },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
