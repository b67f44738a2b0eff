/*
 * Formats an enum failure by passing the offending value and then the allowed enum list, each as
 * JSON text, to the localized entry named after the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class EnumMessage implements MessageGenerator {

	private static final String KEY_VALUE = "value";
	private static final String KEY_ENUM = "enum";
	public EnumMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String value = jsonNode.get(KEY_VALUE).toString();
		// The whole enum array is rendered at once, so [1,2,3] appears in the message exactly as
		// written.
		String enums = jsonNode.get(KEY_ENUM).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { value , enums },
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}

}
