package com.wm.app.b2b.client.cache.config;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.SearchException;

/**
 * Result object containing a single query result.
 * <p>
 * All requested attribute values are eagerly pulled from the query result, along with key and value. If an aggregator
 * request was made it is up to the user to downcast each object in the result to the proper data type. The following
 * table details which aggregators return which data types:
 * <table border="3" cellpadding="20" rules="groups" frame="hsides">
 * <colgroup> <col align="left" > <col align="left" > <col align="center" > </colgroup> <thead>
 * <tr>
 * <td>Aggregator</td>
 * <td>Return Type</td>
 * </tr>
 * </thead> <tbody>
 * <tr>
 * <td>count ()</td>
 * <td>java.lang.Long</td>
 * </tr>
 * <tr>
 * <td>min (attribute()) , max (attribute())</td>
 * <td>attribute()</td>
 * </tr>
 * <tr>
 * <td>sum (attribute()) , average (attribute())</td>
 * <td>java.lang.Double</td>
 * </tr>
 * </tbody>
 * </table>
 * </p>
 */
@Deprecated
public class SearchResult implements Serializable {
	private static final long serialVersionUID = -8069315600121172667L;
	private final Object           key;
    private final Object         value;
    private final List<Object> aggregatorResults;
    /**
     * Filled once in the constructor and never changed; attributes that were not requested have no
     * entry, so getAttribute returns null for them.
     */
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    /**
     * Create a result object from a query result.
     * @param result
     *        The query result object from the search.
     * @param includeAttributes
     *        The attributes that were requested in the query.
     * @param aggregate
     *        If aggregators were requested or not.
     */
    public SearchResult(Result result, String[] includeAttributes, boolean aggregate) {
        // Key and value start as null so a search that did not select them still builds a result
        // instead of failing on SearchException.
        Object keyLocal = null;
        try {
            keyLocal = result.getKey();
        } catch (SearchException ex) {
            // Ignore, this search may not have included keys
        }
        
        Object valueLocal = null;
        try {
            valueLocal = result.getValue();
        } catch (SearchException ex) {
            // Ignore, this search may not have included values
        }

        this.key = keyLocal;
        this.value = valueLocal;
        // Aggregator results are only read when aggregate is true; otherwise the field stays null
        // rather than an empty list.
        if(aggregate)
        {
        	this.aggregatorResults = result.getAggregatorResults();
        }
        else
        {
        	this.aggregatorResults = null;
        }
        // Attributes are copied after key, value and aggregators are set, so all data is pulled
        // from the query result during construction.
        init(result, includeAttributes);
    }

    private void init(Result result, String[] includeAttributes) {
    	// Cache all requested attributes
    	if(null != includeAttributes) {
    		// Each requested name is looked up as an Object attribute; a repeated name overwrites
    		// its earlier entry with the same lookup.
    		for (int i = 0; i < includeAttributes.length; i++) {
    			this.attributes.put(includeAttributes[i], result.getAttribute(new Attribute<Object>(includeAttributes[i])));
			}
    	}
    }

    /**
     * The key object in this query result.
     * @return The key object for this result, or null if the search did not include keys.
     */
    public Object getKey() {
        return key;
    }

    /**
     * The value object in this query result.
     * @return The value object for this result, or null if the search did not include values.
     */
    public Object getValue() {
        return value;
    }

    /**
     * A list of the results from an aggregator request in the order the aggregators were requested. It is up to the caller
     * to cast these to the correct data types. If no aggregators were requested this returns null.
     * @return The list of aggregate results.
     */
    public List<Object> getAggregatorResults() {
        return aggregatorResults;
    }

    /**
     * Return the value for the requested attribute.
     * <p>
     * It is up to the caller to cast the value to the expected data type.
     * @param attribute
     *        The attribute the caller is interested in.
     * @return The value of this attribute for this result, or null if the attribute was not requested.
     */
    public Object getAttribute(String attribute)  {
        return this.attributes.get(attribute);
        
    }
}
