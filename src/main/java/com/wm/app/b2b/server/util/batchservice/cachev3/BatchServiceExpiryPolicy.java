package com.wm.app.b2b.server.util.batchservice.cachev3;

import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * Expiry for result sets: lifetime comes from the timeToLive value inside the "$internal"
 * document, falling back to 60 seconds.
 */
public class BatchServiceExpiryPolicy implements ExpiryPolicy<String, IData> {
	/**
	 * Seconds, used when the data has no "$internal" document or no timeToLive in it.
	 */
	private static final long DEFAULT_TTL = 60;
	private static final String INTERNALS_KEY = "$internal";
	private static final String TTL_KEY = "timeToLive";

	/**
	 * Method that returns the Duration for an object just accessed.
	 * This is not relevant in our context (i.e. do NOT touch the object's expiration time)
	 * 
	 * @param inHandleHandle the key of the element
	 * @param inData         the object just accessed
	 * @return the Duration to use; null which means no change
	 */
	@Override
	public Duration getExpiryForAccess(String inHandleHandle, Supplier<? extends IData> inData) {
		// Do NOT touch the expiration time
		return null;
	}

	/**
	 * Method that returns the Duration for an object just added.
	 * 
	 * @param inHandleHandle the key of the element
	 * @param inData         the object just added
	 * @return the Duration to use
	 */
	@Override
	public Duration getExpiryForCreation(String inHandleHandle, IData inData) {
		// Data without "$internal" lives 60 seconds; with "$internal"/timeToLive = 120 it lives
		// 120 seconds.
		long ttl = extractTtl(inData);
		return Duration.ofSeconds(ttl);
	}

	/**
	 * Method that returns the Duration for an object just updated.
	 * We consider that the object is touched at this point
	 * 
	 * @param inHandleHandle    the key of the element
	 * @param inExpirySupplier  a Supplier to the previous object
	 * @param inData            the new object just updated
	 * @return the Duration to use
	 */
	@Override
	public Duration getExpiryForUpdate(String inHandleHandle, Supplier<? extends IData> inExpirySupplier, IData inData) {
		// An update restarts the lifetime using the TTL of the new value, not the old one.
		long ttl = extractTtl(inData);
		return Duration.ofSeconds(ttl);
	}

	/**
	 * Extract the "time to live" internal value from the input IData.
	 * It IS necessary to look for {@value #INTERNALS_KEY} first then {@value #TTL_KEY}.
	 * 
	 * @param inData the IData object to extract the value from
	 * @return the "time to live" value from inData; {@value #DEFAULT_TTL} is returned if no value is found
	 */
	private long extractTtl(IData inData) {
		long rc = DEFAULT_TTL;

		// User the longer way to get the TTL in case
		// the cached object is
		// - not an IData
		// - does not have an internal object
		if (inData != null) {
			IDataMap internalsMap = extractInternals(inData);
			if (internalsMap != null) {
				// The default is passed through, so a missing timeToLive key keeps 60.
				rc = internalsMap.getAsLong(TTL_KEY, rc);
			}
		}
		return rc;
	}

	/**
	 * Extract the "$internal" object of inData.
	 * Return null if inData does not contain the "internal" object.
	 * 
	 * @param inData the IData object to extract the Internal from
	 * @return the (IDataMap) object of the "$internal" key if it exists; null otherwise
	 */
	private IDataMap extractInternals(IData inData) {
		IData returnData = null;
		if (inData != null) {
			IDataMap map = new IDataMap(inData);
			returnData = map.getAsIData(INTERNALS_KEY);
		}

		// Wrapped only when present, so callers can distinguish "no internals" by null.
		return returnData == null ? null : new IDataMap(returnData);
	}
}
