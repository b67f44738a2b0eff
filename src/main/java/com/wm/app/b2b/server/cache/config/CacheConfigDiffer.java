package com.wm.app.b2b.server.cache.config;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import net.sf.ehcache.config.CacheConfiguration;

/**
 * Compares the configuration of a cache as this server holds it with the one that a distributed
 * cache runs with, attribute by attribute, and can list the attributes that differ.
 */
public class CacheConfigDiffer {

	private static final Map<String, Function<CacheConfiguration, Object>> ATTRIBUTES = new LinkedHashMap<String, Function<CacheConfiguration, Object>>();
	static {
		ATTRIBUTES.put("eternal", CacheConfiguration::isEternal);
		ATTRIBUTES.put("timeToIdleSeconds", CacheConfiguration::getTimeToIdleSeconds);
		ATTRIBUTES.put("timeToLiveSeconds", CacheConfiguration::getTimeToLiveSeconds);
		ATTRIBUTES.put("maxEntriesInCache", CacheConfiguration::getMaxEntriesInCache);
		ATTRIBUTES.put("maxEntriesLocalHeap", CacheConfiguration::getMaxEntriesLocalHeap);
		ATTRIBUTES.put("maxBytesLocalHeap", CacheConfiguration::getMaxBytesLocalHeap);
		ATTRIBUTES.put("maxBytesLocalOffHeap", CacheConfiguration::getMaxBytesLocalOffHeap);
		ATTRIBUTES.put("overflowToOffHeap", CacheConfiguration::isOverflowToOffHeap);
		ATTRIBUTES.put("memoryStoreEvictionPolicy", c -> String.valueOf(c.getMemoryStoreEvictionPolicy()));
		ATTRIBUTES.put("logging", CacheConfiguration::getLogging);
		ATTRIBUTES.put("copyOnRead", CacheConfiguration::isCopyOnRead);
		ATTRIBUTES.put("copyOnWrite", CacheConfiguration::isCopyOnWrite);
		ATTRIBUTES.put("searchable", CacheConfiguration::isSearchable);
	}

	private final List<IData> differences = new ArrayList<IData>();

	public boolean configsAreDifferent(CacheConfiguration local, CacheConfiguration distributed) {
		return configsAreDifferent(local, distributed, false);
	}

	/**
	 * @param record when true every differing attribute is noted for getDifferences; otherwise
	 *        the comparison stops at the first
	 */
	public boolean configsAreDifferent(CacheConfiguration local, CacheConfiguration distributed, boolean record) {
		differences.clear();
		if (local == null || distributed == null)
			return local != distributed;
		boolean different = false;
		for (Map.Entry<String, Function<CacheConfiguration, Object>> a : ATTRIBUTES.entrySet()) {
			Object l = a.getValue().apply(local);
			Object d = a.getValue().apply(distributed);
			if (!Objects.equals(l, d)) {
				different = true;
				if (!record)
					break;
				differences.add(IDataFactory.create(new Object[][] {
					{ "attribute", a.getKey() },
					{ "local", String.valueOf(l) },
					{ "distributed", String.valueOf(d) } }));
			}
		}
		return different;
	}

	/** The attributes that the last comparison found different: attribute, local and distributed value. */
	public IData[] getDifferences() {
		return differences.toArray(new IData[differences.size()]);
	}
}
