/*
 * Base for the API exceptions, which log at construction: either directly from a caught exception
 * or through an overridable log hook keyed by the varargs type tag.
 */
package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.APIPortalConstants;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public abstract class AbstractException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Requires at least two varargs; obj[1] fills the message.
	 */
	public AbstractException(Exception e, String...obj) {
		if (obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)) {
			APLog.error(APMessageBundle.API_PORTAL_INTERNAL_ERROR, obj[1],
					e.getMessage());
		} else {
			APLog.error(APMessageBundle.API_GATEWAY_INTERNAL_ERROR, obj[1],
					e.getMessage());
		}
	}

	public AbstractException(APIConnection connection, String...obj) {
		log(connection, obj);
	}

	protected void log(APIConnection connection, String...obj) {	}

}
