package com.zallador.is.metadata.api;

import java.net.HttpURLConnection;

import com.zallador.is.metadata.apigateway.publish.APIGatewayRestClient;
import com.zallador.is.metadata.apiportal.publish.APIPortalRestClient;

/**
 * This class has all attributes of API Connection.
 *
 */
public class APIConnection {

	/**
	 * Held as given; getters other than getPassword turn a null into an empty string so callers
	 * can concatenate without null checks.
	 */
	private String userName;
	private String password;
	private String host;
	private String tenant;

	public APIConnection(String userName, String password, String host) {
		this.userName = userName;
		this.password = password;
		this.host = host;
		// The three-argument form has no tenant, so it starts empty and getKey ends with a bare
		// colon, for example "host:".
		this.tenant = "";
	}

	public APIConnection(String userName, String password, String tenant,
			String host) {
		this.userName = userName;
		this.password = password;
		this.tenant = tenant;
		this.host = host;
	}

	public String getUserName() {
		return userName == null ? "" : userName;
	}

	public String getPassword() {
		return password;
	}

	public String getHost() {
		return host == null ? "" : host;
	}

	public String getTenant() {
		return tenant == null ? "" : tenant;
	}

	/**
	 * The key is formed using host and tenant This key is unique for a API
	 * Portal/Gateway internal server
	 */
	public String getKey() {
		// Null host or tenant becomes empty here, so "gw:8080" with no tenant gives "gw:8080:".
		return this.getHost() + ":" + this.getTenant();
	}

	/**
	 * Check if metadata can communicate with API portal internal server
	 *
	 */
	public boolean canCommunicateAPIPortal() {
			// Only HTTP 200 counts as reachable; any other status code yields false.
			int code = APIPortalRestClient.testConnection(this);
		if (code == HttpURLConnection.HTTP_OK) {
			return true;
		}
		return false;
	}

	/**
	 * Check if metadata can communicate with API Gateway internal server
	 *
	 */
	public boolean canCommunicateAPIGateway(boolean isSearchApi) {
			// The search flag is passed through to the client test; as with the portal check, only
			// HTTP 200 means true.
			int returnCode = APIGatewayRestClient.testConnection(this, isSearchApi);
		if (returnCode == HttpURLConnection.HTTP_OK) {
			return true;
		}
		return false;
	}
}
