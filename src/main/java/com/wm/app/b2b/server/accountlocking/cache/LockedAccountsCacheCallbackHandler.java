/*
 * Callback that receives account records one at a time.
 */
package com.wm.app.b2b.server.accountlocking.cache;

import com.wm.app.b2b.server.accountlocking.AccountDetails;

public interface LockedAccountsCacheCallbackHandler<E extends AccountDetails> {
	public void process(E inDetails);
}
