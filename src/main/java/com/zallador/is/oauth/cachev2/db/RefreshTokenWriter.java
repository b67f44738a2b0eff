/*
 * Syncs refresh tokens held in an Ehcache write-through cache with the persistent store. write
 * inserts or updates a token according to its update flag. delete passes the cached RefreshToken
 * value to ConfigStore for removal, rather than calling the persistor directly. Batch operations
 * from the base class call these methods once per element. Each failure is logged with its own
 * message id and rethrown as a CacheException.
 */
package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.config.RefreshToken;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

@SuppressWarnings("rawtypes") public class RefreshTokenWriter extends OAuthBaseWriter
{
	/**
	 * The persistor is read from ConfigStore once per writer instance, and write uses that same
	 * reference every time.
	 */
	private OAuthPersistor		persistor = ConfigStore.getInstance().getPersistor();


	/**************************************************************************
	 * Cloning is not supported.
	 */
	@Override public CacheWriter clone(Ehcache inCache) throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	} // clone()

	
	/**************************************************************************
	 * remove the RefreshToken held by the entry
	 */
	@Override public void delete(CacheEntry inEntry) throws CacheException
	{
		// A null entry is a no-op, so a deleteAll collection holding nulls still proceeds.
		if (inEntry == null)
			return;
		
		final Element		lElement = inEntry.getElement();
		final RefreshToken	lRefreshToken = (RefreshToken)lElement.getObjectValue();

		try {
			// Removal is keyed by the RefreshToken object taken from the entry's element, not by
			// the entry key.
			ConfigStore.getInstance().removeRefreshToken(lRefreshToken);
		} 
		catch (Throwable lThrowable) {
			
			logException(7, lThrowable);

			// The rethrow reports the failure to Ehcache and aborts any remaining entries in a
			// deleteAll call.
			throw new CacheException(lThrowable);
		}
	} //delete


	/**************************************************************************
	 * insert or update the RefreshToken in the persistent store
	 */
	@Override public void write(Element inElement) throws CacheException
	{
		if (inElement == null)
			return;

		try {

			RefreshToken lRefreshToken = (RefreshToken)inElement.getObjectValue();

			// The update flag chooses between the two statements: false inserts a new row, true
			// updates the existing one.
			if (lRefreshToken.isUpdate())
				persistor.updateRefreshToken(lRefreshToken);
			else
				persistor.insertRefreshToken(lRefreshToken);
		}
		catch (Throwable lThrowable) {
			
			logException(6, lThrowable);

			throw new CacheException(lThrowable);
		}
	} // write

} // class RefreshTokenWriter
