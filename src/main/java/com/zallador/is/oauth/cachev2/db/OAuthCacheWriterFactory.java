package com.zallador.is.oauth.cachev2.db;

import java.util.Properties;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.CacheWriterFactory;

@SuppressWarnings("rawtypes") public class OAuthCacheWriterFactory extends CacheWriterFactory
{

	/**************************************************************************
	 * No writer is currently supplied for any cache, so this always returns null.
	 */
	@Override public CacheWriter createCacheWriter(Ehcache inCache, Properties inProperties)
	{
		// No branch assigns the writer, so the factory always returns null, even for the
		// OAuthClients cache.
		CacheWriter lWriter = null;
		if ("OAuthClients".equals(inCache.getName())) {}
		
		return (lWriter);
	}

} // class OAuthCacheWriterFactory
