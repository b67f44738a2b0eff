/*
 * Keeps one atomic counter per stat type, indexed by the type's ordinal, and reports the counts as
 * a raw array, a flat IData keyed by description, or one IData per category with a category total.
 * Counters update without locks, so readers see each value on its own rather than a single
 * snapshot across all counters.
 */
package com.wm.app.b2b.server.cm.consumer;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLongArray;

public abstract class SimpleStatTracker {
	
	private final AtomicLongArray _statsArray;
	private final SimpleType[] _statTypes;
	
	interface SimpleType {
		public String getStatDescription();
		public String getStatCategory();
		public int ordinal();
	}
	
	/**
	 * Each entry's position in statTypes must equal its ordinal, since the reporting methods pair
	 * _statTypes[i] with counter i.
	 */
	SimpleStatTracker (SimpleType[] statTypes) {
		_statTypes = statTypes;
		_statsArray = new AtomicLongArray(statTypes.length);
	}
	
	public void increment(SimpleType statType) {
		// An ordinal outside the array length throws IndexOutOfBoundsException.
		_statsArray.incrementAndGet(statType.ordinal());
	}
	
	public long get(SimpleType statType) {
		return _statsArray.get(statType.ordinal());
	}
	
	/**
	 * Resets all the stats to zero
	 */
	public void resetAll() {
		for (int i = 0; i < _statsArray.length(); i++) {
			_statsArray.set(i, 0);
		}
	}
	
	public long[] getAll() {
		long[] allStats = new long[_statsArray.length()];
		for (int i = 0; i < _statsArray.length(); i++) {
			allStats[i] = _statsArray.get(i);
		}
		return allStats;
	}
	
	public IData getStatsAsData() {
		IData data = IDataFactory.create();
		IDataCursor ic = data.getCursor();
		for (int i = 0; i < _statsArray.length(); i++) {
			String key = _statTypes[i].getStatDescription();
			long value = _statsArray.get(i);
			IDataUtil.put(ic, key, value);
		}
		return data;
	}
	
	public IData[] getStatsByCategoryAsData() {
		
		// LinkedHashSet drops duplicate categories and keeps first-seen order. For example,
		// categories A, B, A give two entries, A first, and A's total sums both A counters.
		Set<String> set = new LinkedHashSet<String>();
		for (SimpleType type : _statTypes) {
			String cat = type.getStatCategory();
			set.add(cat);
		}
		
		IData[] triggerStatCatagory = new IData[set.size()];
		
		int index = 0;
		for (String catName : set) {
			triggerStatCatagory[index] = IDataFactory.create();
			IDataCursor triggerStatCatagoryCursor = triggerStatCatagory[index].getCursor();
			
			IDataUtil.put(triggerStatCatagoryCursor, "categoryName", catName);
			
			long total = 0;
			
			IData stats = IDataFactory.create();
			IDataCursor statsCursor = stats.getCursor();
			for (int i = 0; i < _statTypes.length; i++) {
				String cat = _statTypes[i].getStatCategory();
				// A null category still gets an entry, but no stats match it, so its total stays
				// 0.
				if (cat != null) {
					if (cat.equals(catName)) {
						String key = _statTypes[i].getStatDescription();
						long value = _statsArray.get(i);
						total += value;
						IDataUtil.put(statsCursor, key, value);
					}
				}
			}
			statsCursor.destroy();
			IDataUtil.put(triggerStatCatagoryCursor, "categoryTotal", total);
			IDataUtil.put(triggerStatCatagoryCursor, "categoryStats", stats);
			triggerStatCatagoryCursor.destroy();
			index++;
		}
		
		return triggerStatCatagory;
	}
	
}
