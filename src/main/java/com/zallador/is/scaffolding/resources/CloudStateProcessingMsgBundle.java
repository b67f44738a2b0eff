package com.zallador.is.scaffolding.resources;

import java.util.ListResourceBundle;

/**
 * 
 * Resource bundle class containing error codes
 * corresponding to messages in the international resource file for the
 * purposes of logging.
 * 
 */
public class CloudStateProcessingMsgBundle extends ListResourceBundle {

	/*
	 * Error messages codes are assigned with starting integer value of 1.
	 */
    public static final int NO_USERNAME_DETECTED = 1;
    /**
     * These codes form a separate numbering from ManifestProcessingMsgBundle. The same integer can
     * name different text in each bundle, so a code is only meaningful together with its bundle.
     */
    public static final int NO_PASSWORD_DETECTED = 2;
    public static final int FAILED_OBTAINING_TOKEN = 3;
    public static final int SSL_CONNECTIVITY_ERROR = 4;
    public static final int REPOSITORY_LISTING_ERROR = 5;
    /**
     * 9999 is a pass-through: the pattern "{0}" prints the single argument as given.
     */
    public static final int DEBUG_MSG = 9999;
    
	/**
	 * Keys are decimal strings of the codes, because lookups use Integer.toString(code). A code
	 * without a row here makes getString throw MissingResourceException.
	 */
	static final Object[][] contents = {

		{ Integer.toString(NO_USERNAME_DETECTED), "No username to use with cloud token URL has been detected. Skipping cloud container state restoration logic." },
		{ Integer.toString(NO_PASSWORD_DETECTED), "No password to use with cloud token URL has been detected. Skipping cloud container state restoration logic." },
		{ Integer.toString(FAILED_OBTAINING_TOKEN), "Failed to obtain authorization token at {0}. Stopping state restoration. Details: {1}." },
		{ Integer.toString(SSL_CONNECTIVITY_ERROR), "There was a problem connecting to cloud at URL {0}. Details: {1}." },
		{ Integer.toString(REPOSITORY_LISTING_ERROR), "Failed to read repository listing at {0}. Stopping state restoration. Details: {1}." },
		{ Integer.toString(DEBUG_MSG),			"{0}" },

	};

	protected Object[][] getContents() {
		return contents;
	}
}
