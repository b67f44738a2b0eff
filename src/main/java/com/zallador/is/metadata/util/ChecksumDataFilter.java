package com.zallador.is.metadata.util;

import com.zallador.is.util.ISMap;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMapSet;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * Objects of this class are used to filter out data portions of
 * IS objects that should not participate in checksum comparisons.
 * Data items that carry information that is only
 * of interest to IS are ignored. 
 * 
 */
public class ChecksumDataFilter {

	/**
	 * Filters the specified IDataMap and returns it as a new
	 * IDataMap with all code-deemed irrelevant data removed.
	 * 
	 * @param  dm  IDataMap to be filtered
	 * @return     filtered IDataMap
	 */
	public IDataMap filter(final IDataMap dm) {
		return toFilteredMap(null, dm);
	}
	
	/**
	 * Checks if the specified key value pair should be ignored in the context of
	 * the specified parent.
	 * 
	 * @param  parent Context in which the key pair belongs. Could be null.  
	 * @param  key    Key of the pair to be checked
	 * @param  value  Value of the pair to be checked
	 * @return        true if checks pass and key pair should be skipped; false otherwise 
	 */
	public boolean isIgnored(final Object parent, final String key, final Object value) {
		// A node_subtype that is missing or "unknown" carries no content, so it is left out and
		// cannot alter the checksum.
		if (key.equals("node_subtype") && (value == null || value.equals("unknown")))
			return true;
		
		// rule-of-thumb: substrings that indicate xml source
		if (value instanceof String) {
			// Strings that sit under a map-set step's "data" key or an invoke step's
			// "source"/"target" keys are excluded from the digest. The parent is the object whose
			// IData is being walked, so this rule only fires for keys directly inside those step
			// types.
			if ((parent instanceof FlowMapSet) && key.equals("data"))
				// string data of a map-set step
				return true;
			else if ((parent instanceof FlowInvoke) && (key.equals("source") || key.equals("target")))
				// source/target strings of an invoke step
				return true;
			return value.toString().contains("</") ? false : false;
		}
		
		return false;
	}
	
	/**
	 * Converts the specified IDataMap to a filtered IDataMap.
	 * Filtering process is applied recursively.
	 * 
	 * @param  parent  Context where the specified IDataMap belongs. Can be null
	 * @param  input   IDataMap to be converted 
	 * @return         Filtered IDataMap
	 */
	public IDataMap toFilteredMap(final Object parent, final IDataMap input) {
		if (input == null)
			return null;
		
		// Entries are read in insertion order so that equal input always yields the same key order
		// in the filtered map, and therefore the same encoded bytes.
		final ISMap ismap = new ISMap(input.getIData());
		final IDataMap filtered = new IDataMap();
		
		// capture top-level nodes
		for (final Map.Entry<String,Object> entry : ismap.insertionOrder()) {
			// Nested values are filtered with the same parent as this map. The parent changes only
			// when convertValue unwraps a codable object.
			processEntry(parent, entry.getKey(), entry.getValue(), filtered);
		}
		
		return filtered;
	}
	
	/**
	 * Converts the specified java Vector to a filtered Vector.
	 * Filtering process is applied recursively.
	 * 
	 * @param  parent  Context where the specified Vector belongs. Can be null
	 * @param  vec     Vector to be converted 
	 * @return         Filtered Vector
	 */
	protected Vector convertVector(final Object parent, final Vector vec) {
		final Vector newVec = new Vector();
		final Enumeration en = vec.elements();
		while(en.hasMoreElements()) {
			final Object element = en.nextElement();
			final Object convElmt = convertValue(parent, element);
			newVec.add(convElmt);
		}
		return newVec;
	}

	/**
	 * Converts the specified array to a filtered array.
	 * Filtering process is applied recursively.
	 * 
	 * @param  parent  Context where the specified array belongs. Can be null
	 * @param  ary     Array to be converted 
	 * @return         Filtered array
	 */
	protected Object[] convertArray(final Object parent, final Object[] ary) {
		final List list = new ArrayList();
		for(final Object obj: ary) {
			final Object convElmt = convertValue(parent, obj);
			list.add(convElmt);
		}
		// Element order is kept. The result is always a plain Object[], even if the input array
		// had a narrower component type.
		return list.toArray(new Object[list.size()]);
	}
	
	protected com.wm.util.List convertWmList(final Object parent, final com.wm.util.List list) {
		final com.wm.util.List newList = new com.wm.util.List();
		final Enumeration en = list.elements();
		while(en.hasMoreElements()) {
			final Object element = en.nextElement();
			final Object convElmt = convertValue(parent, element);
			newList.addElement(convElmt);
		}
		return newList;
	}
	
	/**
	 * Only values are filtered. Keys are copied as they are, and Hashtable has no defined
	 * iteration order.
	 */
	protected Hashtable convertHashtable(final Object parent, final Hashtable ht) {
		final Hashtable newHash = new Hashtable();
		final Enumeration en = ht.keys();
		while(en.hasMoreElements()) {
			final Object key = en.nextElement();
			final Object val = ht.get(key);
			final Object convElmt = convertValue(parent, val);
			newHash.put(key, convElmt);
		}
		return newHash;
	}
	
	/**
	 * The result is a fresh IData rather than the original object type. A codable value is
	 * therefore flattened to its IData form in the filtered output.
	 */
	public IData convertIData(final Object parent, final IData data) {
		final IDataMap idm = new IDataMap(data);
		final IDataMap filteredMap = toFilteredMap(parent, idm);
		final IData newIData = filteredMap.getIData();
		return newIData;
	}
	
	/**
	 * Converts the specified object value. Object is converted
	 * based on type: vectors, wm lists, hashtables, arrays and
	 * IData-like values are filtered recursively; anything else is
	 * returned unchanged.
	 * 
	 * @param  parent   Context where the specified value belongs. Can be null.
	 * @param  value    Object value to be converted
	 * @return          Converted object
	 */
	protected Object convertValue(final Object parent, final Object value) {
		// Null is kept as null, so the key stays in the filtered map with no value.
		if (value == null)
			return null;
		
		// The order of these checks matters. The collection types and IData are tested first, and
		// the last three codable branches pass the value itself as the new parent. That lets
		// isIgnored recognise keys inside FlowMapSet and FlowInvoke objects.
		if (value instanceof java.util.Vector) {
			final Vector vec = (Vector) value;
			return convertVector(parent, vec);
		}
		else if (value instanceof com.wm.util.List) {
			final com.wm.util.List list = (com.wm.util.List) value;
			return convertWmList(parent, list);
		}
		else if (value instanceof java.util.Hashtable) {
			final Hashtable ht = (Hashtable) value;
			return convertHashtable(parent, ht);
		}
		else if (value instanceof Object[]) {
			return convertArray(parent, (Object[]) value);
		}
		else if (value instanceof IData) {
			return convertIData(parent, (IData) value);
		}
		else if (value instanceof ValuesCodable) {
			final ValuesCodable vc = (ValuesCodable) value;
			final Values values = vc.getValues();
			return convertIData(value, values);
		}
		else if (value instanceof IDataCodable) {
			final IDataCodable idc = (IDataCodable) value;
			final IData idata = idc.getIData();
			return convertIData(value, idata);
		}
		else if (value instanceof IDataPortable) {
			final IDataPortable idp = (IDataPortable) value;
			final IData idata = idp.getAsData();
			return convertIData(value, idata);
		}
		else {
			// Values of any other type are shared with the input, not copied.
			return value;
		}
	}
	
	/**
	 * Processes the specified key pair. A pair is stored in the specified
	 * IDataMap unless it is subject to being ignored.
	 * 
	 * @param  parent        Context where the pair belongs. Can be null
	 * @param  key           Key of the pair
	 * @param  value         Value of the pair
	 * @param  filtered      IDataMap in which the pair is to be stored
	 */
	protected void processEntry(final Object parent, final String key, final Object value, final IDataMap filtered) {
		if (isIgnored(parent, key, value)) {
			// Only the first 40 characters are logged, e.g. a 100-character value is logged as 40.
			final String val = (value == null) ? "null" : value.toString().substring(0, Math.min(value.toString().length(), 40));
			APLog.debug("omitting from checksum: " + key + " => " + val);
		}
		else {
			final Object converted = convertValue(parent, value); 
			filtered.put(key, converted);
		}
	}
}
