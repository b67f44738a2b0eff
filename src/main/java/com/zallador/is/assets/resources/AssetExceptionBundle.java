/*
 * Collects the asset error messages into one static list that the bundle hands out. Each constant
 * registers its ID and text while the class initialises.
 */
package com.zallador.is.assets.resources;

import com.zallador.is.log.Message;
import com.zallador.is.log.MessageList;
import com.zallador.is.resources.ExceptionBundle;

public class AssetExceptionBundle extends ExceptionBundle {

	// MESSAGES
	private static MessageList MESSAGES = new MessageList();

	/**
	 * These initialisers run after MESSAGES in textual order, so the list must stay declared above
	 * them or addMessage would hit a null list.
	 */
	public static final Message PACKAGE_NOT_LOADED = addMessage("ISS.0157.0001", "Package ''{0}'' is not loaded");
	public static final Message PACKAGE_DOES_NOT_EXIST = addMessage("ISS.0157.0002", "Package ''{0}'' does not exist");
	public static final Message PACKAGES_OR_ASSETS_REQD = addMessage("ISS.0157.0003", "A value must be specified for either 'packages' or 'assets'");
	public static final Message PACKAGES_REQD = addMessage("ISS.0157.0004", "\"packages\" is a required parameter.");
	public static final Message PACKAGE_NAME_REQD = addMessage("ISS.0157.0005", "\"packageName\" is a required parameter.");

	public static Message addMessage(String id, String text) {
		return MESSAGES.addMessage(id, text);
	}

	public MessageList getMessages() {
		return MESSAGES;
	}
}
