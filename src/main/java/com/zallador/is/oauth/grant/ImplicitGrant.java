/*
 * Handles the implicit flow's authorization decision and token issue. approve checks the client,
 * its permission for grant code 2 and the redirect URI. On approval it validates scopes and calls
 * getAccessToken on a fresh pipeline, then puts the token fields into the redirect URI's fragment.
 * On denial it puts an access_denied error there instead. getAccessToken authenticates
 * confidential clients, stores a base Token, then an AccessToken linked to it, and trims the
 * request fields from the pipeline.
 */
package com.zallador.is.oauth.grant;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;

/**
 * This class implements user-level service methods for the Implicit grant type
 * flow.
 *
 */
public class ImplicitGrant extends OAuthGrant {

	@Override
	public void approve(IDataMap pipe) throws ServiceException, OAuthClientException {
		// Only the exact string "true" approves; absent or any other value takes the denial
		// branch.
		boolean approved = "true".equals(pipe.getAsNonEmptyString("approved"));
		String clientId = pipe.getAsNonEmptyString("client_id");
		// The response_type value is passed on as grant_type to getAccessToken, which only
		// requires it to be non-null.
		String grantType = pipe.getAsNonEmptyString("response_type");
		String scope = pipe.getAsNonEmptyString("scope");
		String state = pipe.getAsNonEmptyString("state");
		String redirectUri = null;
		String location = null;
		
		// No redirect URI has been validated yet, so errors here go into the pipeline as a plain
		// HTTP 400 rather than a redirect.
		if (clientId == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8001", "client_id");
			return;
		}

		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
		if (client == null) {
			GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8008", "client_id");
			return;
		}
		// Unlike the earlier checks, an unauthorized grant throws instead of setting a pipeline
		// error.
		if (!GrantUtil.isGrantAllowed(client, 2)) {
			// specified client not authorized for the grant_type specified
			throw new OAuthClientException(null, "400", "unauthorized_client", "ISS.0010.8074", 	new Object[] { client.getName() });
		}


		// A null result ends the request; whenever an error applies, the helper has already set it
		// in the pipeline.
		redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
		if (redirectUri == null)
			return;

		if (approved) {
			// Throws ServiceException when scope is null or any requested scope is not allowed for
			// the client, so no redirect is produced.
			GrantUtil.validateScopes(scope, client, pipe);
			// get access token for this implicit grant
			IDataMap tokenData = new IDataMap(
					IDataFactory.create(
							new Object[][] { { "client_id", clientId }, { "grant_type", grantType }, { "redirect_uri", redirectUri },
									{ "scope", scope } }));
			// getAccessToken can return early without putting access_token, for example when
			// client authentication fails, which the next check detects.
			getAccessToken(tokenData);
			if (tokenData.getAsNonEmptyString("access_token") == null)
				return;

			ArrayList<String[]> params = new ArrayList<>();
			params.add(new String[] { "access_token", tokenData.getAsNonEmptyString("access_token") });
			params.add(new String[] { "token_type", "Bearer" });
			// appendToURI drops pairs whose value is null or empty, so a missing expires_in is
			// left out of the fragment.
			params.add(new String[] { "expires_in", tokenData.getAsNonEmptyString("expires_in") });
			// The scope is decoded first because appendToURI URL-encodes again; "read%20write"
			// becomes "read write", then "read+write".
			params.add(new String[] { "scope", OAuthUtil.decodeUrlUTF8(scope) });
			if (state != null)
				params.add(new String[] { "state", state });

			location = GrantUtil.appendFragment(redirectUri, params);

		} else {
			// access denied
			if (state != null)
				location = GrantUtil.appendFragment(redirectUri, new String[][] {
						{ "error", "access_denied" },
						{"state", state}
				});
			else
				location = GrantUtil.appendFragment(redirectUri, new String[][] { { "error", "access_denied" } });
			OAuthUtil.securityLog(clientId, "341", new Object[] {scope});
		}
		
		// In iLive the location is returned in the pipeline; otherwise a 302 is sent and the
		// pipeline is cleared.
		if (Server.inILive())
			pipe.put("location", location);
		else
			GrantUtil.redirectClient(location, pipe);
	}


	@Override
	public void getAccessToken(IDataMap pipe) throws ServiceException {
		String clientId = pipe.getAsNonEmptyString("client_id");
		String grantType = pipe.getAsNonEmptyString("grant_type");
		String scope = pipe.getAsNonEmptyString("scope");

		if (grantType == null) {
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", "grant_type");
			return;
		}

		ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
		if (client == null) {
			OAuthUtil.securityLog(clientId, "343", null);
			GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8008", "client_id");

			return;
		}

		try {
			// Confidential clients must pass clientAuthenticated against their stored secret; on
			// false no token is issued.
			if ("confidential".equals(client.getType())) {
				if (!clientAuthenticated(client.getClientId(), client.getClientSecret(true)))
					return;
			} else if ("public".equals(client.getType())) {
				if (clientId == null) {
					OAuthUtil.securityLog(clientId, "343", null);
					GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8001", "client_id");

					return;
				}
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}

		GrantUtil.validateScopes(scope, client, pipe);

		// generate token
		String tokenId = generateTokenValue();
		// Two separate values: tokenId keys the stored base Token, while accessTokenId is returned
		// to the client and keys the AccessToken.
		String accessTokenId = generateTokenValue();
		try {
			User user = InvokeState.getCurrentUser();
			String currentUsername = (user == null) ? null : user.getName();
			pipe.put("access_token", accessTokenId);
			pipe.put("token_type", "Bearer");
			pipe.put("expires_in", client.getEffectiveTokenLifetime());

			long now = System.currentTimeMillis();

			IDataMap tokenData = new IDataMap(pipe);
			tokenData.put("token_id", tokenId);
			tokenData.put("client_id", client.getClientId());
			if (scope != null && !scope.isEmpty()) {
				scope = OAuthUtil.decodeUrlUTF8(scope);
			}
			else {
				scope = GrantUtil.getScopesAsString(client.getScopes());
			}
			tokenData.put("scope", scope);
			tokenData.put("owner_id", currentUsername);
			// The grant type is recorded as "token" whatever the request carried.
			tokenData.put("grant_type", "token");
			tokenData.put("created_time", now);
			// The implicit flow issues no refresh token, so refreshes are zero and any
			// refresh_token entry is removed.
			tokenData.put("remaining_refreshes", 0);
			tokenData.remove("refresh_token");

			long expireTime = 0;
			if(client.getEffectiveTokenLifetime() > 0) {
				// Lifetime is in seconds: 3600 gives now plus 3,600,000 ms; a lifetime of zero or
				// less stores -1.
				expireTime = System.currentTimeMillis() + (client.getEffectiveTokenLifetime() * 1000L);
			}
			else {
				expireTime = -1; // token expiration is turned-off for this client registration
			}
			tokenData.put("expire_time", expireTime);
			
			// store the base token first
			Token baseToken = new Token(tokenData);
			// The base token is stored first so that the access token can reference it through
			// setBaseToken.
			ConfigStore.getInstance().storeToken(tokenId, baseToken);
			
			// then create and store the access token
			AccessToken accessToken = new AccessToken(tokenData);
			accessToken.setBaseToken(baseToken);
			ConfigStore.getInstance().storeAccessToken(accessTokenId, accessToken);
			String actualScope = baseToken.getScopesAsString();
			
			// The scope is echoed back only when the granted scope differs from the requested one.
			if (scope != null && scope.equals(actualScope))
				pipe.remove("scope");
			else
				pipe.put("scope", actualScope);
			
		} catch (Exception e) {
			// storing the token can throw an exception
			GrantUtil.setAccessTokenErrorResponse("500", "Service Error", "Service Error", "ISS.0010.8049", new String[] { client.getName(),
					client.getVersion(), e.getLocalizedMessage() });
			// After setting a 500 error response, the failure is rethrown as a ServiceException.
			OAuthUtil.throwServiceException(e);
		}
		
		// render the JSON response pretty-printed
		InvokeState.getCurrentState().setJsonPrettyPrint("true");
		try {
			if (!Server.inILive()) {
				IData[] headers = new IData[] {
					IDataFactory.create(
						new Object[][] { 
							{"fieldName", "Content-type"}, 
							{"fieldValue", "application/json;charset=UTF-8"} 
						}),
					IDataFactory.create(
						new Object[][] { 
							{"fieldName", "Cache-Control"},
							{"fieldValue", "no-store"} 
						}),
					IDataFactory.create(
						new Object[][] { 
							{"fieldName", "Pragma"},
							{"fieldValue", "no-cache"} 
						})
				};
	
				IDataMap input = new IDataMap();
				input.put("headers", headers);
				Service.doInvoke("pub.flow", "setResponseHeaders", input.getIData());
			}
			// cleanup and return
			pipe.remove("redirect_uri");
			// Request inputs are removed so the JSON response carries only the token fields.
			pipe.remove("grant_type");
			pipe.remove("response_type");
			pipe.remove("client_id");
			pipe.remove("username");

		} catch (Exception e) {
			OAuthUtil.throwServiceException(e);
		}
	}

}
