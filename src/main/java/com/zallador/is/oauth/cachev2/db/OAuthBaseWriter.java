package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.cache.OAuthPersistor;

import java.util.Collection;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

/********************************************************************************************
 * Base class for the OAuth cache writers; the batch operations delegate to the
 * single-entry ones.
 */
@SuppressWarnings("rawtypes") public abstract class OAuthBaseWriter implements CacheWriter
{
	/**************************************************************************
	 * clone 
	 * @param inCache 
	 * @throws CloneNotSupportedException always
	 */
	@Override public CacheWriter clone(Ehcache inCache) throws CloneNotSupportedException
	{
		// Subclasses override this, but every override also refuses to clone.
		throw new CloneNotSupportedException();
	} // clone()

	
	/**************************************************************************
	 * delete each of the CacheEntries
	 * @param inEntries
	 * @throws CacheException
	 */
	@Override public void deleteAll(Collection<CacheEntry> inEntries) throws CacheException
	{
		// A null collection is a no-op. Null items are passed through, and each subclass's delete
		// ignores them.
		if (inEntries == null)
			return;
		
		// Entries are handled one at a time in iteration order. The first failure aborts the loop,
		// so earlier entries stay deleted and later ones are never attempted.
		for (CacheEntry lEntry : inEntries) {
			delete(lEntry);
		}
	} // deleteAll()


	/**************************************************************************
	 * CacheWriter dispose
	 * @throws CacheException
	 */
	@Override public void dispose() throws CacheException
	{
		//ignore
	} // dispose()

	
	/**************************************************************************
	 * init
	 */
	@Override public void init()
	{
		//ignore
	}

	
	/**************************************************************************
	 * throwAway 
	 * @param inElement
	 * @param inOperationType
	 * @param inRuntimeException
	 */
	@Override public void throwAway(Element inElement, SingleOperationType inOperationType,
        RuntimeException inRuntimeException)
	{
		//ignore
	} // throwAway()


	/**************************************************************************
	 * write each of the Elements
	 * @param inElements
	 * @throws CacheException
	 */
	@Override public void writeAll(Collection<Element> inElements) throws CacheException
	{
		// Null collections are ignored. Null items are left to the subclass's write, which returns
		// early on them.
		if (inElements == null)
			return;
		
		// Elements are not batched; the first exception stops the loop and leaves the elements
		// already written in place.
		for (Element lElement : inElements) {
			write(lElement);
		}
	} // writeAll ()


	/**************************************************************************
	 * log the failure through the persistor under the given message id
	 */
	protected void logException(int inMsgId, Throwable inThrowable)
	{
		// The message ids used are 2 to 9, one per writer and operation; even ids are writes and
		// odd ids are deletes.
		OAuthPersistor.logException(inMsgId, inThrowable);
	} // logException ()

} // class OAuthBaseWriter
