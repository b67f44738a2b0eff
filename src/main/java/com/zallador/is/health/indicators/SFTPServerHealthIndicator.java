/*
 * Tests each configured SFTP server alias by opening a connection through one user alias mapped to
 * it. The indicator reports UP only when every tested alias connects without an exception. Server
 * aliases with no user alias are skipped and left out of the detail. The builder is left untouched
 * when there are no server aliases, no user aliases, or no server alias that has a user alias. An
 * exception outside the per-alias checks marks the indicator DOWN and adds the exception to the
 * detail.
 */
package com.zallador.is.health.indicators;

import com.zallador.is.health.SagHealthIndicator;
import com.zallador.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.sftp.client.SFTPClientManager;
import com.wm.app.b2b.server.sftp.client.SFTPUserAlias;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.actuate.health.Health;
import org.springframework.boot.actuate.health.Status;

public class SFTPServerHealthIndicator extends SagHealthIndicator {
	/**
	 * Default constructor.
	 */
	public SFTPServerHealthIndicator() {
		super("SFTPServers");
	}

	/**
	 * @see SagHealthIndicator#validateProperty(String, String).
	 */
	public boolean validateProperty(String propertyName, String propertyValue)
			throws SagHealthIndicatorException {
		return true;
	}

	/**
	 * @see SagHealthIndicator#doHealthCheck(Health.Builder).
	 */
	@Override
	public void doHealthCheck(Health.Builder builder)
			throws SagHealthIndicatorException {

		boolean returnPayload = false;
		boolean sftpStatus = true;

		Map<String, Object> aliases = new HashMap<String, Object>();
		try {
			String[] serverAliasNames = SFTPClientManager.getInstance().listSFTPServerAliasNameOnly();
			if (serverAliasNames == null || serverAliasNames.length == 0) {
				return;
			}

			Map<String, String> sftpServerUserMapping = buildSFTPServerUserMapping();
			if (sftpServerUserMapping == null) {
				return;
			}
			
			for (String aliasName : serverAliasNames) {
				
				Map<String, Object> aliasDetail = new HashMap<String, Object>();
				boolean status = true;
				
				try {
					String userAlias = sftpServerUserMapping.get(aliasName);
					if (userAlias == null) {
						// no user alias configured for this sftp server alias, so it is not reported
						continue;
					}

					// only a thrown error marks the alias as down
					checkSFTPServerAlias(aliasName, userAlias);
				} catch (Throwable t) {
					status = false;
					// Only the message is stored, so a Throwable with no message gives a null
					// exception entry.
					aliasDetail.put("exception", t.getMessage());
				}				

				if (status == true) {
					aliasDetail.put("status", STATUS.UP.toString());
				} else {
					aliasDetail.put("status", STATUS.DOWN.toString());
				}
				
				aliases.put(aliasName, aliasDetail);
				sftpStatus = sftpStatus && status;
				returnPayload = true;
			}
		} catch (Exception e) {
			// Clearing returnPayload stops the block below from overwriting the DOWN status set
			// here with a result built from aliases checked earlier.
			returnPayload = false;
			sftpStatus = false;
			reportException(aliases, e);

			builder.status(Status.DOWN).withDetail(getName(), aliases);
		}
		
		if (returnPayload) {
			if (sftpStatus == true) {
				builder.up();
			} else {
				builder.down();
			}
			builder.withDetail(getName(), aliases);
		}
	}

	private int checkSFTPServerAlias(String aliasName, String userAlias)
			throws Exception {
		return SFTPClientManager.getInstance().testConnection(userAlias);
	}

	/**
	 * Maps each SFTP server alias to a single user alias that points at it. When several user
	 * aliases share a server, the first one met while iterating the map's values is kept. Returns
	 * null rather than an empty map when there are no user aliases, and the caller treats that as
	 * nothing to check.
	 */
	private Map<String, String> buildSFTPServerUserMapping() {
		Map<String, String> sftpServerUserMapping = new HashMap<String, String>();
		Map<String, SFTPUserAlias> allUserAliases = SFTPClientManager.getInstance().getAllUserAliases();
		if (allUserAliases == null || allUserAliases.size() == 0) {
			return null;
		}
		for (SFTPUserAlias userAlias: allUserAliases.values()) {
			if (sftpServerUserMapping.get(userAlias.getSftpServerAlias()) == null) {
				sftpServerUserMapping.put(userAlias.getSftpServerAlias(), userAlias.getAlias());
			}
		}
		return sftpServerUserMapping;
	}
}
