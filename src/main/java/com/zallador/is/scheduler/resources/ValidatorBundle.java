/*
 * Registers the range-validation messages, each an identifier plus {0}-style placeholder text, in
 * one static list that getMessages returns.
 */
package com.zallador.is.scheduler.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;
import com.zallador.is.resources.ExceptionBundle;

public class ValidatorBundle extends ExceptionBundle {	
	/**
	 * Must stay declared above the Message constants, because static fields initialize in source
	 * order and addMessage would otherwise find this list null.
	 */
	private static MessageList MESSAGES = new MessageList();
	
    public static final Message VALUE_OUT_OF_RANGE      = addMessage("ISS.0137.0037", "Value {0} is not in the valid range of {1} through {2}");
    public static final Message VALUES_OUT_OF_RANGE     = addMessage("ISS.0137.0038", "Values {0} are not in the valid range of {1} through {2}");

	public static Message addMessage(String id, String text) {
		return MESSAGES.addMessage(id, text);		
	}

	@Override
	public MessageList getMessages() {
		return MESSAGES;
	}

}
