/*
 * Produces the localized message for a minimum failure in one of two forms. getCode and getMessage
 * repeat the same test: exclusiveMinimum must be present and accepted as true by
 * StringUtils.toBool. When it passes, the exclusiveMinimum code is used and only the limit is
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

public class MinimumMessage implements MessageGenerator {

	private static final String KEY_FOUND = "found";
	private static final String KEY_MINIMUM = "minimum";
	private static final String KEY_EXCLUSIVE_MINIMUM = "exclusiveMinimum";

	public MinimumMessage() {
	}

	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		String minimum = jsonNode.get(KEY_MINIMUM).toString();
		JsonNode exclusiveMinimum = jsonNode.get(KEY_EXCLUSIVE_MINIMUM);
		LocalizedMessage localizedMessage = null;
		// Example: {minimum:5, exclusiveMinimum:true} gives the arguments ["5"]. With
		// exclusiveMinimum false and found 3, it gives ["5","3"].
		if (exclusiveMinimum != null && StringUtils.toBool(exclusiveMinimum.asText())) {
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(),
					code.name().replaceAll("JSV", ""), new Object[] { minimum},
					JSONValidatorBundle.class.getClassLoader());
		} else {
			// found is read only on this path, so the node may omit it when the exclusive form
			// applies.
			String found = jsonNode.get(KEY_FOUND).toString();
			localizedMessage = new LocalizedMessage(JSONValidatorBundle.class.getName(),
					code.name().replaceAll("JSV", ""), new Object[] { minimum, found },
					JSONValidatorBundle.class.getClassLoader());
		}
		return localizedMessage.getLocalizedMessage();
	}

	@Override
	public JSVCode getCode(String keyword, JsonNode jsonNode) {
		JsonNode exclusiveMinimum = jsonNode.get(KEY_EXCLUSIVE_MINIMUM);
		JSVCode code = JSVCode.getCode(keyword);
		if (exclusiveMinimum != null && StringUtils.toBool(exclusiveMinimum.asText())) {
			code = JSVCode.getCode(KEY_EXCLUSIVE_MINIMUM);
		}
		return code;
	}

}
