package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.APIPortalConstants;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

/**
 * This class wraps the exception while authorizing API Gateway/Portal
 * 
 */
public class AuthorizationException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize Authorization Exception Object
	 * 
	 * @param connection
	 *            Host Running Internal API Gateway or API Portal Server
	 */
	public AuthorizationException(APIConnection connection, String...obj) {
		super(connection, obj);
	}

	/**
	 * Logs authorization error based on API Portal and API Gateway
	 */
	@Override
	protected void log(APIConnection connection, String...obj) {
		// obj[0] must be present; any value other than API_PORTAL is logged as a gateway failure.
		if (obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)) {
			// Only the portal message includes the tenant.
			APLog.error(APMessageBundle.API_PORTAL_INVALID_AUTH,
					connection.getHost(), connection.getUserName(),
					connection.getTenant());
		} else {
			APLog.error(APMessageBundle.API_GATEWAY_INVALID_AUTH,
					connection.getHost(), connection.getUserName());
		}
	}

}
