package com.wm.app.b2b.server.util.batchservice.cachev3;

import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;

import java.time.Duration;
import java.util.function.Supplier;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * Expiry for handle entries: the lifetime is the handle's own time to live in seconds, reset on
 * each put and left unchanged on reads.
 */
public class BatchHandleExpiryPolicy implements ExpiryPolicy<String, BatchServiceHandle> {

    /**
	 * Method that returns the Duration for an object just accessed.
	 * This is not relevant in our context (i.e. do NOT touch the object's expiration time)
	 * 
	 * @param inHandleHandle the key of the element
	 * @param inHandle       the object just accessed
	 * @return the Duration to use; null which means no change
	 */
	@Override
	public Duration getExpiryForAccess(String inHandleHandle, Supplier<? extends BatchServiceHandle> inHandle) {
		// Do NOT touch the expiration time
		return null;
	}

	/**
	 * Method that returns the Duration for an object just added.
	 * 
	 * @param inHandleHandle the key of the element
	 * @param inHandle       the object just added
	 * @return the Duration to use
	 */
	@Override
	public Duration getExpiryForCreation(String inHandleHandle, BatchServiceHandle inHandle) {
		// A TTL of 30 gives a 30-second lifetime counted from creation.
		return Duration.ofSeconds(inHandle.getTimeToLive());
	}

	/**
	 * Method that returns the Duration for an object just updated.
	 * We consider that the object is touched at this point
	 * 
	 * @param inHandleHandle    the key of the element
	 * @param inExpirySupplier  a Supplier to the previous object
	 * @param inHandle          the new object just updated
	 * @return the Duration to use
	 */
	@Override
	public Duration getExpiryForUpdate(String inHandleHandle, Supplier<? extends BatchServiceHandle> inExpirySupplier, BatchServiceHandle inHandle) {
		// Re-storing a handle restarts its full TTL, so each update keeps the iteration alive.
		return Duration.ofSeconds(inHandle.getTimeToLive());
	}

}
