package com.zallador.is.oauth.cachev3;

import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.config.AuthCode;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

public class AuthCodeExpiryPolicy implements ExpiryPolicy<String, AuthCode>
{
	/**************************************************************************
	 * null leaves the expiry unchanged on access
	 */
	@Override public Duration getExpiryForAccess(String inTokenId, Supplier<? extends AuthCode> inCodeSupplier)
	{
		// Reading a code leaves its expiry as it was.
		return (null);
	} // getExpiryForAccess ()

	
	/**************************************************************************
	 * expiry is the global auth code lifetime
	 */
	@Override public Duration getExpiryForCreation(String inTokenId, AuthCode inCode)
	{
		// Every code gets the same global lifetime, whatever the code's contents; for example, 600
		// gives ten minutes.
		int	lTTLSecs = OAuthUtil.getGlobalAuthCodeLifetime();

		return (Duration.ofSeconds(lTTLSecs));
	} // getExpiryForCreation ()
	
	
	/**************************************************************************
	 * expiry is the global auth code lifetime
	 */
	@Override public Duration getExpiryForUpdate(String inTokenId, Supplier<? extends AuthCode> inCodeSupplier,
		AuthCode inCode)
	{
		// Replacing a code restarts the global lifetime from the time of the replacement.
		int	lTTLSecs = OAuthUtil.getGlobalAuthCodeLifetime();

		return (Duration.ofSeconds(lTTLSecs));
	} // getExpiryForUpdate ()
	
} // class AuthCodeExpiryPolicy
