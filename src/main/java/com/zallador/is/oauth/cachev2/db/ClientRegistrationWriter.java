/*
 * Mirrors client registrations from an Ehcache write-through cache into the persistor. write
 * inserts or updates a registration depending on its update flag. delete removes one by the cache
 * key alone, so it needs no cached value. Batch writes and deletes reach these methods through the
 * base class loops. Any failure is logged under a message id and rethrown as a CacheException.
 */
package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthPersistor;
import com.zallador.is.oauth.config.ClientRegistration;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

@SuppressWarnings("rawtypes") public class ClientRegistrationWriter extends OAuthBaseWriter
{
	/**
	 * Captured once from the ConfigStore singleton at construction and reused for every call.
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
	 * delete the client registration keyed by the entry's client id
	 */
	@Override public void delete(CacheEntry inEntry) throws CacheException
	{
		
		// Null entries are ignored, letting deleteAll pass over them.
		if (inEntry == null)
			return;
		
		try {
		
			// The cache key is taken to be the client id string. A key of any other type fails
			// this cast, and the failure is reported through the catch below.
			String	lClientId = (String)inEntry.getKey();

			persistor.deleteClientRegistration(lClientId);
		
		}
		catch (Throwable lThrowable) {
			
			logException(5, lThrowable);
		
			// Wrapping the failure hands it back to Ehcache and ends any deleteAll loop in
			// progress.
			throw new CacheException(lThrowable);
		}
		
	} // delete	

	
	/**************************************************************************
	 * insert or update the client registration in the persistent store
	 */
	@Override public void write(Element inElement) throws CacheException
	{
		
		if (inElement == null)
			return;
		
		try {
		
			ClientRegistration	lClientReg = (ClientRegistration)inElement.getObjectValue();
	
			// With the update flag false, insertClientRegistration runs; with it true,
			// updateClientRegistration runs.
			if (lClientReg.isUpdate())
				persistor.updateClientRegistration(lClientReg);
			else
				persistor.insertClientRegistration(lClientReg);
		
		}
		catch (Throwable lThrowable) {
			
			logException(4, lThrowable);
	
			throw new CacheException(lThrowable);
		}
		
	} // write
	
} // class ClientRegistrationWriter
