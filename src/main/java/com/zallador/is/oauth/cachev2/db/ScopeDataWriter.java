/*
 * Writes scope data from an Ehcache write-through cache through to the persistor. write inserts or
 * updates a Scope depending on its update flag. delete needs only the cache key, which it treats
 * as a String. The base class routes batch calls through these single-entry methods. Failures are
 * logged under a message id and rethrown as a CacheException, so the cache operation sees them.
 */
package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.config.Scope;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

@SuppressWarnings("rawtypes") public class ScopeDataWriter extends OAuthBaseWriter
{
	/**
	 * Obtained once from the ConfigStore singleton when the writer is constructed.
	 */
	private OAuthPersistor		persistor = ConfigStore.getInstance().getPersistor();

	
	/**************************************************************************
	 * clone 
	 * @param inCache 
	 * @throws CloneNotSupportedException always
	 */
	@Override public CacheWriter clone(Ehcache inCache) throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	} // clone()

	
	/**************************************************************************
	 * delete the scope data keyed by the entry's key
	 */
	@Override public void delete(CacheEntry inEntry) throws CacheException
	{
		// Skipping null entries keeps deleteAll going over collections that contain them.
		if (inEntry == null)
			return;

		try {
			// The key is cast to String. A non-string key fails here and is handled by the catch
			// as a delete failure.
			persistor.deleteScopeData((String)inEntry.getKey());
		}
		catch (Throwable lThrowable) {
			
			logException(9, lThrowable);

			throw new CacheException(lThrowable);
		}
	} // delete


	/**************************************************************************
	 * insert or update the scope data in the persistent store
	 */
	@Override public void write(Element inElement) throws CacheException
	{
		if (inElement == null)
			return;
		
		try {
			
			final Scope	lScope = (Scope)inElement.getObjectValue();
	
			// A Scope whose update flag is false is inserted, and one whose flag is true is
			// updated.
			if (lScope.isUpdate())
				persistor.updateScopeData(lScope);
			else
				persistor.insertScopeData(lScope);
		}
		catch (Throwable lThrowable) {
			
			logException(8, lThrowable);

			throw new CacheException(lThrowable);
		}
	} // write
	
} // class ScopeDataWriter
