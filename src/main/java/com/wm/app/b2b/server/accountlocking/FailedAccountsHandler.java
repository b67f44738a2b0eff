package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;

import java.util.Map;

/**
 * Account Locking feature provides account locking with how many max failed logins are
 * allowed and for which interval of time. All this info is stored in-memory and in-memory
 * caches. But many/most of the failed accounts may eventually will not perform a successful
 * login after some failed logins. So those accounts should get removed from in-memory account
 * details cache after the interval of time.
 * This class is a scheduled runnable task cleaning up in-memory account details cache for
 * those failed accounts not beyond 'max failed logins count'.
 */
public class FailedAccountsHandler implements Runnable {

    @Override
    public void run() {

        // The cache may not exist yet if the task fires before initialisation; the run is then
        // skipped.
        AccountDetailsCache cache = AccountDetailsCache.getInstance();
        if( cache != null ) {

            long interval = AccountLockingManager.getInstance().getAccountLockingSetting().getTimeIntervalMillis();

            // With no interval configured nothing is purged, since a window cannot time out.
            if( interval > 0 ) {

                Map<String, AccountDetails> map = cache.listAccountDetails();
                for(String uid: map.keySet()) {
                    // Only entries whose window expired without a lock are dropped; locked entries
                    // stay.
                    if( cache.timedOutWithoutLock(uid, interval) )
                        cache.removeAccountDetails(uid);
                }
            }
        }

    }
}
