/*
 * Logs publish or update failures when constructed, with the varargs layout depending on obj[0]:
 * portal takes host plus obj[1] and obj[2], cloud API only obj[1], and gateway uses obj[1] as the
 * operation.
 */
package com.zallador.is.metadata.api.exception;

import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.APIGatewayConstants;
import com.zallador.is.metadata.api.APIPortalConstants;
import com.zallador.is.metadata.resources.APMessageBundle;
import com.zallador.is.metadata.util.APLog;

/**
 * This class wraps the exception while publishing to API Gateway/Portal
 * 
 */
public class PublishException extends AbstractException {

	private static final long serialVersionUID = 1L;

	/**
	 * Initialize Publish Object based on API Gateway/Portal.
	 */
	public PublishException(APIConnection connection, String...obj) {
		super(connection, obj);
	}

	/**
	 * Logs Publish Error based on API Portal/API Gateway.
	 */
	@Override
	public void log(APIConnection connection, String...obj) {
		if (obj[0].equalsIgnoreCase(APIPortalConstants.TYPE_API_PORTAL)) {
			APLog.error(APMessageBundle.API_PORTAL_PUBLISH_ERROR,
					connection.getHost(), obj[1], obj[2]);
		}
		else if (obj[0].equalsIgnoreCase(APIGatewayConstants.TYPE_CLOUD_API)) {
			// The connection is not used for the cloud API case.
			APLog.error(APMessageBundle.API_GATEWAY_WRONG_APIID, obj[1]);
		}
		else {
			// Gateway PUBLISH needs four arguments (host from the connection plus obj[2] and
			// obj[3]); any other operation logs only obj[2].
			if (obj[1].equals(APIGatewayConstants.PUBLISH)) {
				APLog.error(APMessageBundle.API_GATEWAY_PUBLISH_ERROR,
						connection.getHost(), obj[2], obj[3]);
			} else {
				APLog.error(APMessageBundle.API_GATEWAY_UPDATE_ERROR, obj[2]);
			}
		}
	}

}
