/*
 * Turns a validation result node into a localized message: the bundle key is the code's name with
 * "JSV" removed, and the node's "found" and "expected" values fill the message arguments.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class TypeMessage implements MessageGenerator
{
	private static final String KEY_FOUND = "found"; //$NON-NLS-1$
	private static final String KEY_EXPECTED = "expected"; //$NON-NLS-1$
	
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {

		// Both keys must be present in the node, and toString yields JSON text, so string values
		// keep their quotes.
		String expected = jsonNode.get(KEY_EXPECTED).toString();
		String found = jsonNode.get(KEY_FOUND).toString();
		
		// replaceAll strips every "JSV" occurrence, not only a prefix, and the arguments go in
		// order found, then expected.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(),code.name().replaceAll("JSV", ""), new Object[]{found, expected},JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
