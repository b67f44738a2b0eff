package com.zallador.is.oauth.cachev2.db;

import com.zallador.is.oauth.OAuthUtil;
import com.zallador.is.oauth.cachev2.AsyncTokenRemover;
import com.zallador.is.oauth.config.AccessToken;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;



/********************************************************************************************
 * This class serves as a notification point for changes to cache entries, specifically
 * for access tokens. In particular, it handles an access token expiring from the
 * access token cache, but is notified for other events (see CacheEventListener interface).
 *
 */
@SuppressWarnings("rawtypes") public class AccessTokenCacheEventListener implements CacheEventListener
{
	/**************************************************************************
	 * Nothing to release.
	 */
	@Override public void dispose()
	{
		//ignore
	} // dispose()


	/*************************************************************************
	 * Called immediately after an element has been evicted from the cache 
	 * due to a cache eviction policy. Evicted in memory elements are often
	 * moved to a DiskStore. This is a different event to the element being 
	 * removed from the DiskStore. The Element may be null if the Store does 
	 * not have a reference to it. This can happen if a remote cache peer 
	 * calls an element evicted on the local cache
	 *
	 */
	@Override public void notifyElementEvicted(Ehcache inCache, Element inElement)
	{
		//ignore
	} // notifyElementEvicted()


	/*************************************************************************
	 * Called when an access token has expired from the cache; hands the token
	 * to the asynchronous remover.
	 */
	@Override public void notifyElementExpired(Ehcache inCache, final Element inElement)
	{
		// The key is read before the try so the catch can name the token in its message even when
		// reading or casting the value fails.
		Object	lTokenId = inElement.getObjectKey();

		try {

			// A value that is not an AccessToken throws ClassCastException here, which the catch
			// below logs rather than propagating to the cache.
			AccessToken	lToken = (AccessToken)inElement.getObjectValue();

			
			// A null value is skipped silently; nothing is logged and no removal is queued.
			if (lToken != null) {

				JournalLogger.logDebugPlus(
					9999,
					10,
					"AccessTokenCacheEventListener is handling element expired event for access_token=" + lToken.getAccessTokenId());

				// Removal is handed off so the expiry notification returns without waiting on the
				// removal work.
				AsyncTokenRemover.remove(lToken);
			} 
		}
		catch (Throwable lThrowable) {

			// Message 13 takes the key and the error text as its two arguments, in that order.
			final Object[]	lMessageArgs = new Object[] {lTokenId, Strings.getErrorText(lThrowable, false)};
			final String	lMessage = OAuthUtil.formatMessage(13, lMessageArgs);
	
			JournalLogger.logError(
				9999,
				10, 
				lMessage);
			
			// Every Throwable is caught and logged to both the journal and the server log, so an
			// expiry failure never reaches the cache that raised the event.
			Server.logError(lThrowable, lMessage);
		}
	} // notifyElementExpired()


	/*************************************************************************
	 * Called immediately after an element has been put into the cache. 
	 */
	@Override public void notifyElementPut(Ehcache inCache, Element inElement) throws CacheException
	{
		//ignore
	} // notifyElementPut()


	/*************************************************************************
	 * Called immediately after an element is removed from the cache. 
	 * The Element instance may be null if the Store does not have a reference to it.
	 * This can happen if a remote cache peer calls remove on the local cache
	 */
	@Override public void notifyElementRemoved(Ehcache inCache, Element inElement)
        throws CacheException
	{
		//ignore
	} // notifyElementRemoved()


	/*************************************************************************
	 * Called immediately after an element has been put into the cache
	 * and the element already existed in the cache. This is thus an update.
	 * The Element instance may be null if the Element is sourced from a remote peer
	 * and the notification is the result of that peer performing an element eviction
	 */
	@Override public void notifyElementUpdated(Ehcache inCache, Element inElement) throws CacheException
	{
		//ignore
	} // notifyElementUpdated()


	/*************************************************************************
	 * Called immediately after all elements are removed.
	 */
	@Override public void notifyRemoveAll(Ehcache inCache)
	{
		//ignore
	} // notifyRemoveAll()


	/**************************************************************************
	 * Cloning is not supported.
	 * @throws CloneNotSupportedException always
	 */
	@Override public AccessTokenCacheEventListener clone() throws CloneNotSupportedException
	{
		throw new CloneNotSupportedException();
	} // clone()
	
} // class AccessTokenCacheEventListener
