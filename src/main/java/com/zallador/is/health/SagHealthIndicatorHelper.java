package com.zallador.is.health;

import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the health indicator messages (facility 67).
 */
public class SagHealthIndicatorHelper {

	public static final int FACILITY = 67;

	private SagHealthIndicatorHelper() {
	}

	/** The text of message msg of the facility with the arguments in place; its key when there is none. */
	public static String getMessage(int msg, Object[] args) {
		ResourceBundle bundle = null;
		try {
			bundle = ResourceBundle.getBundle(FacilityInfo.lookup(FACILITY).getBundleName(msg));
		}
		catch (MissingResourceException | NullPointerException e) {
			// no bundle: the key stands for the text
		}
		return JournalLogger.getString(bundle, FACILITY, msg, args);
	}
}
