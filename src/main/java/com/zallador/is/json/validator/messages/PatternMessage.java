/*
 * Formats a pattern failure by passing the tested string and then the regex, both taken from the
 * report node, to the localized entry for the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class PatternMessage implements MessageGenerator {

	private static final String KEY_REGEX = "regex";
	private static final String KEY_STRING = "string";

	public PatternMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// toString renders JSON, so the pattern \d appears quoted and escaped as "\\d" in the
		// message.
		String regex = jsonNode.get(KEY_REGEX).toString();
		String string = jsonNode.get(KEY_STRING).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { string , regex },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
	
}
