package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.config.AccessToken;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

@SuppressWarnings("rawtypes") public class AccessTokenWriter extends OAuthBaseWriter
{
	/**
	 * The persistor is fetched once, when the writer is constructed, so the ConfigStore instance
	 * must already be available by then.
	 */
	private OAuthPersistor		persistor = ConfigStore.getInstance().getPersistor();

	
	/**************************************************************************
	 * Cloning is not supported.
	 * @throws CloneNotSupportedException always
	 */
	@Override public CacheWriter clone(Ehcache inCache) throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	} // clone()


	/**************************************************************************
	 * delete the AccessToken & all associated objects
	 */
	@Override public void delete(CacheEntry inEntry) throws CacheException
	{

		if (inEntry == null)
			return;
		
		final Element		lElement = inEntry.getElement();

		try {
			// An entry whose element the cache did not hold is deleted from the store by its key.
			if (lElement == null) {
				persistor.deleteAccessTokenUsingId().apply((String)inEntry.getKey());
				return;
			}
			final AccessToken	lAccessToken = (AccessToken)lElement.getObjectValue();

			// Deletion goes through ConfigStore rather than the persistor, passing true, so that
			// associated objects are removed along with the token.
			ConfigStore.getInstance().removeAccessToken(lAccessToken, true);
		}
		catch (Throwable lThrowable) {

			logException(3, lThrowable);
			
			throw new CacheException(lThrowable);
		}
	} // delete()


	/**************************************************************************
	 * insert or update the AccessToken in the persistent store
	 */
	@Override public void write(Element inElement) throws CacheException
	{

		if (inElement == null)
			return;
		
		try {

			AccessToken lAccessToken = (AccessToken)inElement.getObjectValue();

			// The token's own update flag chooses between update and insert; a null value throws
			// inside the try and is reported as message 2.
			if (lAccessToken.isUpdate())
				persistor.updateAccessToken(lAccessToken);
			else
				persistor.insertAccessToken(lAccessToken);
		
		}
		catch (Throwable lThrowable) {
			
			logException(2, lThrowable);

			throw new CacheException(lThrowable);
		}
	} // write()
	
} // class AccessTokenWriter
