/*
 * Produces the localized message for a validation code by looking up the bundle key formed from
 * the code's name with "JSV" removed.
 */
package com.zallador.is.json.validator.messages;

import com.fasterxml.jackson.databind.JsonNode;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.json.validator.JSVCode;
import com.zallador.is.json.validator.MessageGenerator;
import com.wm.util.LocalizedMessage;

public class UniqueItemsMessage implements MessageGenerator 
{
	@Override
	public String getMessage(JSVCode code, JsonNode jsonNode) {
		// The node is not read, so the message carries no arguments and depends only on the code.
		return new LocalizedMessage(JSONValidatorBundle.class.getName(), code.name().replaceAll("JSV", ""), JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage(); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
