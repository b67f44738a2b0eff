/*
 * Produces the localized message for a maximum failure in one of two forms. getCode and getMessage
 * repeat the same test: exclusiveMaximum must be present and accepted as true by
 * StringUtils.toBool. When it passes, the exclusiveMaximum code is used and only the limit is
 * sent. Otherwise the keyword's code is kept and both the limit and the found value are sent. The
 * two tests must stay identical, or a key is paired with the wrong number of arguments.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.talrero.sc.StringUtils;
import com.wm.util.LocalizedMessage;

public class MaximumMessage implements MessageGenerator {

	private static final String KEY_FOUND = "found";
	private static final String KEY_MAXIMUM = "maximum";
	private static final String KEY_EXCLUSIVE_MAXIMUM = "exclusiveMaximum";

	public MaximumMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String maximum = jsonNode.get(KEY_MAXIMUM).toString();
		JsonNode exclusiveMaximum = jsonNode.get(KEY_EXCLUSIVE_MAXIMUM);
		LocalizedMessage localizedMessage = null;
		// Example: {maximum:10, exclusiveMaximum:true} gives the arguments ["10"]. With
		// exclusiveMaximum false and found 12, it gives ["10","12"].
		if (exclusiveMaximum != null && StringUtils.toBool(exclusiveMaximum.asText())) {
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(),
					code.name().replaceAll("JSV", ""), new Object[] { maximum},
					JSONValidatorBundle.class.getClassLoader());
		} else {
			// found is read only on this path, so the node may omit it when the exclusive form
			// applies.
			String found = jsonNode.get(KEY_FOUND).toString();
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(),
					code.name().replaceAll("JSV", ""), new Object[] { maximum, found },
					JSONValidatorBundle.class.getClassLoader());
		}
		return localizedMessage.getLocalizedMessage();
	}

	@Override
	public JSVCode getCode(String keyword, JsonNode jsonNode) {
		JsonNode exclusiveMaximum = jsonNode.get(KEY_EXCLUSIVE_MAXIMUM);
		JSVCode code = JSVCode.getCode(keyword);
		if (exclusiveMaximum != null && StringUtils.toBool(exclusiveMaximum.asText())) {
			code = JSVCode.getCode(KEY_EXCLUSIVE_MAXIMUM);
		}
		return code;
	}

}
