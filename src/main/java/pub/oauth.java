package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.grant.OAuthGrant;
import com.zallador.util.IDataMap;

/**
 * Java services of the system package WmPublic (interface pub.oauth): the token endpoint of the
 * server's OAuth authorization server.
 */
public final class oauth {

	/**
	 * Issues an access token for the grant_type of the request (the grants of OAuthGrant); a
	 * refresh_token request refreshes one. The pipeline then holds the token response; a client's
	 * error is answered with its status and OAuth error.
	 */
	public static final void getAccessToken(IData pipeline) throws ServiceException {
		IDataMap pipe = new IDataMap(pipeline);
		String grantType = pipe.getAsNonEmptyString(OAuthGrant.GRANT_TYPE);
		try {
			OAuthGrant grant = OAuthGrant.getOAuthGrant(grantType, OAuthGrant.GRANT_TYPE, pipe, true);
			if (OAuthGrant.REFRESH_TOKEN.equals(grantType)) {
				grant.refreshAccessToken(pipe);
			} else {
				grant.getAccessToken(pipe);
			}
		} catch (OAuthClientException e) {
			OAuthUtil.setOAuthErrorResponse(e.getStatusCode(), null, e.getError(), e.getMessage());
		}
	}
	/**
	 * The authorization endpoint: the grant of the response_type checks the client, its redirect
	 * URI and scopes and answers the approval page (OAuth_Approval.html), whose buttons post to
	 * approve; an unsupported response_type is redirected to the client with the error.
	 */
	public static final void authorize(IData pipeline) throws ServiceException {
		grant(pipeline, false);
	}

	/**
	 * The approval page's step: the grant of the response_type answers the client's redirect URI
	 * with the code or token when approved is true, else with access_denied. The page carries
	 * redirect_uri and state URL-encoded, as it carries scope (the form inputs of a service that is
	 * not Anonymous are XSS-filtered, which would alter their "/"), and they are decoded here.
	 */
	public static final void approve(IData pipeline) throws ServiceException {
		IDataMap pipe = new IDataMap(pipeline);
		for (String key : new String[] {"redirect_uri", "state"}) {
			if (pipe.containsKey(key)) {
				pipe.put(key, OAuthUtil.decodeUrlUTF8(pipe.getAsString(key)));
			}
		}
		grant(pipeline, true);
	}

	private static void grant(IData pipeline, boolean approve) throws ServiceException {
		IDataMap pipe = new IDataMap(pipeline);
		try {
			OAuthGrant grant = OAuthGrant.getOAuthGrant(pipe.getAsNonEmptyString("response_type"), "response_type", pipe);
			if (grant != null && approve) {
				grant.approve(pipe);
			} else if (grant != null) {
				grant.authorize(pipe);
			}
		} catch (OAuthClientException e) {
			OAuthUtil.setOAuthErrorResponse(e.getStatusCode(), null, e.getError(), e.getMessage());
		}
	}
}
