/*
 * Formats a minLength failure from three report fields. It passes value, found and minLength, in
 * that order, to the localized entry whose key is the code name with "JSV" removed.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MinLengthMessage implements MessageGenerator {

	private static final String KEY_FOUND = "found";
	private static final String KEY_MINLENGTH = "minLength";
	private static final String KEY_VALUE = "value";

	public MinLengthMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String minLength = jsonNode.get(KEY_MINLENGTH).toString();
		String found = jsonNode.get(KEY_FOUND).toString();
		// For a node {value:"ab", found:2, minLength:4}, the array holds "ab" with its quotes,
		// then 2, then 4.
		String value = jsonNode.get(KEY_VALUE).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { value ,  found , minLength },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
