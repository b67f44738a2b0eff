/*
 * Sets Ehcache 3 expiry for access-token entries. Creating or replacing an entry sets its lifetime
 * to the TTL that ConfigStore reports for that token. Reading an entry keeps whatever expiry it
 * already has.
 */
package com.zallador.is.oauth.cachev3;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.config.AccessToken;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

public class AccessTokenExpiryPolicy implements ExpiryPolicy<String, AccessToken>
{
	/**************************************************************************
	 * null leaves the expiry unchanged on access
	 */
	@Override public Duration getExpiryForAccess(String inTokenId, Supplier<? extends AccessToken> inTokenSupplier)
	{
		// Returning null tells Ehcache to keep the current expiry, so repeated reads never extend
		// a token's life.
		return (null);
	} // getExpiryForAccess()

	
	/**************************************************************************
	 * expiry is the token's configured TTL
	 */
	@Override public Duration getExpiryForCreation(String inTokenId, AccessToken inToken)
	{
		final int	lTTLSecs = ConfigStore.getInstance().getAccessTokenTTL(inToken);

		// The TTL is in seconds. For example, a TTL of 3600 gives a one-hour Duration.
		return (Duration.ofSeconds(lTTLSecs));
	} // getExpiryForCreation()
	
	
	/**************************************************************************
	 * expiry is the new token's configured TTL
	 */
	@Override public Duration getExpiryForUpdate(String inTokenId, Supplier<? extends AccessToken> inTokenSupplier,
		AccessToken inToken)
	{
		// The TTL is worked out from the new token, so an update restarts the entry's lifetime
		// from the time of the update, using that token's TTL.
		final int	lTTLSecs = ConfigStore.getInstance().getAccessTokenTTL(inToken);

		return (Duration.ofSeconds(lTTLSecs));
	} // getExpiryForUpdate()
	
} // AccessTokenExpiryPolicy
