package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

/**
 * This class wraps the exception while fetching the UUID for API Portal update
 * 
 */
public class UUIDException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize UUID Exception Object
	 * 
	 * @param connection
	 *            Host running internal API Portal Server
	 */
	public UUIDException(APIConnection connection, String...obj) {
		super(connection, obj);
	}

	/**
	 * Logs the exception while fetching UUID while update
	 */
	@Override
	protected void log(APIConnection connection, String...obj) {
		// Needs at least two values, logged in order before the host.
		APLog.error(APMessageBundle.API_PORTAL_UDPATE_ERROR, obj[0],
				obj[1], connection.getHost());
	}

}
