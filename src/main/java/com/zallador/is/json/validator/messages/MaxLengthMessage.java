/*
 * Formats a maxLength failure from three report fields. It passes value, found and maxLength, in
 * that order, to the localized entry whose key is the code name with "JSV" removed.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MaxLengthMessage implements MessageGenerator {

	private static final String KEY_FOUND = "found";
	private static final String KEY_MAXLENGTH = "maxLength";
	private static final String KEY_VALUE = "value";

	public MaxLengthMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String maxLength = jsonNode.get(KEY_MAXLENGTH).toString();
		String found = jsonNode.get(KEY_FOUND).toString();
		// For a node {value:"abcde", found:5, maxLength:3}, the array holds "abcde" with its
		// quotes, then 5, then 3.
		String value = jsonNode.get(KEY_VALUE).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { value ,  found , maxLength },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
