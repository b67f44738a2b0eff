package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Result;

/**
 * Container object for Ehcache Result objects
 */
public class SearchResult extends com.wm.app.b2b.client.cache.config.SearchResult {

	/**
	 * This is kept fixed so serialized results stay compatible with the client-side SearchResult
	 * class.
	 */
	private static final long serialVersionUID = -8069315600121172667L;
	
	/**
	 * Constructor.
	 * 
	 * @param result <code>Result</code> object from search using Ehcache API
	 * @param attributes attributes in Result object
	 * @param aggregators
	 */
	public SearchResult(Result result, String[] attributes, boolean aggregators) {
		// All the behaviour lives in the client superclass; this subclass only provides a
		// server-package type.
		super(result, attributes, aggregators);
	}
}
