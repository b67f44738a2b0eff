package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

/**
 * This class wraps the exception while validating the Swagger Json while update of API Portal
 * 
 */
public class InvalidSwaggerException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize Invalid Swagger Object
	 * 
	 * @param connection
	 *            API Portal Object
	 */
	public InvalidSwaggerException(APIConnection connection, String...obj) {
		super(connection, obj);
	}

	/**
	 * Logs invalid swagger exception
	 */
	@Override
	protected void log(APIConnection connection, String...obj) {
		// obj[0] is the detail logged with the host; the message is always the portal one,
		// whatever the target.
		APLog.error(APMessageBundle.API_PORTAL_INVALID_SWAGGER, connection.getHost(),obj[0]);
	}

}
