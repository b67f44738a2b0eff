/*
 * Logs an invalid-namespace error for portal or gateway as soon as it is built, through the base
 * constructor calling the overridden log.
 */
package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.APIPortalConstants;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

public class InvalidNamespaceException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Initializes Invalid Namespace Exception object based on API Portal/Gateway object
	 */
	public InvalidNamespaceException(APIConnection connection, String...obj) {
		super(connection, obj);
	}

	/**
	 * Logs error based on API Portal/Gateway
	 */
	@Override
	protected void log(APIConnection connection, String...obj) {
		// obj[0] picks portal or gateway, case-insensitively; obj[1] is the only value logged, so
		// callers must pass at least two arguments.
		if (obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)) {
			APLog.error(APMessageBundle.API_PORTAL_INVALID_NAMESPACE,
					obj[1]);
		} else {
			APLog.error(
					APMessageBundle.API_GATEWAY_INVALID_NAMESPACE, obj[1]);
		}
	}
}
