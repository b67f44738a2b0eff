/*
 * Formats a multipleOf failure by passing the checked value and then the divisor, both as JSON
 * text, to the localized entry keyed by the code name without "JSV".
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class MultipleOfMessage implements MessageGenerator {

	private static final String KEY_DIVISOR = "divisor";
	private static final String KEY_VALUE = "value";

	public MultipleOfMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// For value 7 and divisor 2, the array is ["7","2"]. A missing field makes toString throw.
		String divisor = jsonNode.get(KEY_DIVISOR).toString();
		String value = jsonNode.get(KEY_VALUE).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { value , divisor },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
