/*
 * Formats a oneOf failure by reading nrSchemas and matched from the report node. It passes matched
 * first, then nrSchemas, to the localized bundle entry for the code.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class OneOfMessage implements MessageGenerator {

	private static final String KEY_NUM_SCHEMAS = "nrSchemas";
	private static final String KEY_MATCHED = "matched";

	public OneOfMessage() {

	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// Either read throws if its field is missing, since get returns null for absent keys.
		String nrSchemas = jsonNode.get(KEY_NUM_SCHEMAS).toString();
		String matched = jsonNode.get(KEY_MATCHED).toString();
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),
				code.name().replaceAll("JSV", ""), new Object[] { matched, nrSchemas},
				JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
	
	
}
