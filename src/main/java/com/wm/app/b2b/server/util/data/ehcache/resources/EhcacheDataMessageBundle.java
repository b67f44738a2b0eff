/*
 * Supplies message texts for cache element events as a list resource bundle, keyed by the string
 * form of the numeric message ids 9001 to 9010. getContents returns the shared static table,
 * getFacility reports the fixed facility number 162, and getProdComponent looks up that facility's
 * product id through FacilityInfo. Three of the ids also appear with a "162." prefix mapped to the
 * same text, so a lookup by either the bare id or the prefixed id finds a message.
 */
package com.wm.app.b2b.server.util.data.ehcache.resources;

import com.wm.util.B2BListResourceBundle;
import com.wm.util.FacilityInfo;

public class EhcacheDataMessageBundle extends B2BListResourceBundle {
    
    /**
     * Each id becomes a bundle key through String.valueOf, so 9001 is looked up as the key "9001".
     */
    public static final int ELEMENT_EVICTED    = 9001; 
    public static final int ELEMENT_EXPIRED    = 9002; 
    public static final int ELEMENT_ADDED      = 9003; 
    public static final int ELEMENT_DELETED    = 9004;
    public static final int ELEMENT_UPDATED    = 9005;
    public static final int ELEMENT_REMOVEALL  = 9006;
    public static final int ELEMENT_CLONE      = 9007;
    public static final int ELEMENT_NO_CACHE_NAME = 9008;
    public static final int ELEMENT_MISSING_INDEX = 9009;
    public static final int ELEMENT_CORRUPT_INDEX = 9010;
    
    public String getProdComponent() {
        return FacilityInfo.lookup(getFacility()).getProductId();
    }
    public int getFacility() {
        // The same number is written literally as the prefix of the qualified keys in contents,
        // such as "162.9003", so changing it here does not change those keys.
        return 162;
    }
    
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Each row pairs a key with a pattern whose {n} placeholders are filled from the caller's
     * arguments in order; only added, deleted and updated also have a prefixed copy.
     */
    static final Object[][] contents = {
        { String.valueOf(ELEMENT_EVICTED),
            "Critical Error: Cache {0} element evicted for key={1} value type={2} {3}." },
        { String.valueOf(ELEMENT_EXPIRED), 
            "Critical Error: Cache {0} element expired for key={1} value type={2} {3}."},
        { String.valueOf(ELEMENT_ADDED), 
            "Debug: Cache {0} element added for key={1} value type={2} {3}."},
        { "162." + String.valueOf(ELEMENT_ADDED), 
        "Debug: Cache {0} element added for key={1} value type={2} {3}."},
        { String.valueOf(ELEMENT_DELETED), 
            "Debug: Cache {0} element deleted for key={1} value type={2} {3}."},
        { "162." + String.valueOf(ELEMENT_DELETED), 
        "Debug: Cache {0} element deleted for key={1} value type={2} {3}."},
        { String.valueOf(ELEMENT_UPDATED), 
            "Debug: Cache {0} element updated for key={1} value type={2} {3}."},
        { "162." + String.valueOf(ELEMENT_UPDATED), 
        "Debug: Cache {0} element updated for key={1} value type={2} {3}."},
        { String.valueOf(ELEMENT_REMOVEALL), 
            "Debug: Cache {0} remove all elements."},
        { String.valueOf(ELEMENT_CLONE), 
            "Error: Attempt to clone Cache {0}."},
        { String.valueOf(ELEMENT_NO_CACHE_NAME), "Cache name required."},
        { String.valueOf(ELEMENT_MISSING_INDEX),
            "Fatal error, index key {0} for cache {1} not found."},
        { String.valueOf(ELEMENT_CORRUPT_INDEX),
            "Fatal error, index key {0} for cache {1} corrupted."}
    };

}
