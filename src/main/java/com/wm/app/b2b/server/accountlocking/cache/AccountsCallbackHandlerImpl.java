/*
 * Puts each account record loaded from the database into the shared cache under its user id,
 * skipping null records.
 */
package com.wm.app.b2b.server.accountlocking.cache;

import com.wm.app.b2b.server.accountlocking.AccountDetails;

public class AccountsCallbackHandlerImpl implements LockedAccountsCacheCallbackHandler<AccountDetails> {
	
	@Override
	public void process(AccountDetails inDetails) {
		if(inDetails !=null)
			AccountDetailsCache.getInstance().storeAccountDetails(inDetails.getUserId(),inDetails);
	}
}
