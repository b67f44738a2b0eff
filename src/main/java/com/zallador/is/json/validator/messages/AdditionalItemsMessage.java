/*
 * Turns an additionalItems report node into localized text. It reads the node's allowed and found
 * fields and passes them, allowed first, to the bundle entry whose key is the code's name with
 * every "JSV" removed.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class AdditionalItemsMessage implements MessageGenerator {

	private static final String KEY_ALLOWED = "allowed";
	private static final String KEY_FOUND = "found";
	public AdditionalItemsMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both fields must exist, because JsonNode.get returns null for an absent field and
		// toString would then throw.
		String found = jsonNode.get(KEY_FOUND).toString();
		String allowed = jsonNode.get(KEY_ALLOWED).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { allowed, found },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
