/*
 * Formats a not failure using only the localized entry for the code. The report node is never
 * read, so no argument is passed.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class NotMessage implements MessageGenerator {

	public NotMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Because jsonNode is not dereferenced, even a null node gives a message here.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""),
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
}
