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
}
