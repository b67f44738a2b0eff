package com.zallador.platform.migration;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the platform migration, by message code (bundle messages.properties of this package).
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.zallador.platform.migration.messages";

	private Messages() {
	}

	/** The text of the code, or the code between exclamation marks when it has none. */
	public static String getString(String key) {
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
