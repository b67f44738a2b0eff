package com.wm.app.b2b.server.cache.config;

import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import net.sf.ehcache.config.SearchAttribute;
import net.sf.ehcache.config.Searchable;
import net.sf.ehcache.search.attribute.DynamicAttributesExtractor;

/**
 * The search settings of a cache as the administration pages send them: whether the cache is
 * searchable, whether keys and values are, whether attributes may be indexed dynamically (and by
 * which extractor class), and the list of search attributes (see SearchableAttribute).
 */
public class SearchableCache {

	private final IDataMap idata;

	public SearchableCache(IDataMap idata) {
		this.idata = idata;
	}

	public static boolean isSearchable(IDataMap idata) {
		return idata.getAsBoolean("searchable");
	}

	/** The search settings for the cache's configuration. */
	public Searchable getSearchable() {
		Searchable searchable = new Searchable();
		searchable.keys(idata.getAsBoolean("searchableKey"));
		searchable.values(idata.getAsBoolean("searchableValue"));
		searchable.allowDynamicIndexing(idata.getAsBoolean("dynamicIndexing"));
		IData[] attributes = idata.getAsIDataArray("attribute_textList");
		for (int i = 0; attributes != null && i < attributes.length; i++) {
			IDataCursor c = attributes[i].getCursor();
			String name = value(c, SearchableAttribute.NAME);
			String type = value(c, SearchableAttribute.TYPE);
			String extractor = value(c, SearchableAttribute.EXTRACTOR);
			String properties = value(c, SearchableAttribute.PROPERTIES);
			c.destroy();
			if (name == null || name.trim().length() == 0)
				continue;
			SearchAttribute sa = new SearchAttribute().name(name.trim());
			if ("class".equals(type))
				sa.className(extractor);
			else
				sa.expression(extractor);
			if (properties != null && properties.trim().length() > 0)
				sa.properties(properties);
			searchable.addSearchAttribute(sa);
		}
		return searchable;
	}

	/**
	 * An instance of the dynamic attributes extractor class that the settings name, or null when
	 * dynamic indexing is off or no class is named.
	 */
	public DynamicAttributesExtractor initializeDynamicAttributeExtractor() {
		String className = idata.getAsString("dynamicFieldExtractor");
		if (!idata.getAsBoolean("dynamicIndexing") || className == null || className.trim().length() == 0)
			return null;
		try {
			Class<?> c = Class.forName(className.trim(), true, SearchableCache.class.getClassLoader());
			return (DynamicAttributesExtractor) c.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalArgumentException("Cannot create the dynamic attributes extractor " + className + ": " + e, e);
		}
	}

	private static String value(IDataCursor c, String key) {
		return c.first(key) ? (String) c.getValue() : null;
	}
}
