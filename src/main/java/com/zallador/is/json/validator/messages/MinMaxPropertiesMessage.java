/*
 * Shared formatter for minProperties and maxProperties failures. The node's required and found
 * fields are passed, required first, to the localized entry chosen by the code, so the code alone
 * decides which wording is used.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinMaxPropertiesMessage implements MessageGenerator {

	private static final String KEY_FOUND = "found";
	private static final String KEY_REQUIRED = "required";

	public MinMaxPropertiesMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Both fields must exist, since get returns null for absent keys.
		String found = jsonNode.get(KEY_FOUND).toString();
		String required = jsonNode.get(KEY_REQUIRED).toString();

		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { required , found },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
