package com.wm.app.b2b.server.accountlocking.cache.ehcachev3;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockingDB;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.accountlocking.cache.AccountsCallbackHandlerImpl;
import com.wm.app.b2b.server.accountlocking.resources.AccountLockingExceptionBundle;
import com.wm.app.b2b.server.accountlocking.resources.AccountLockingMsgBundle;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.spi.loaderwriter.CacheWritingException;

/**
 * Concrete implementation of the AccountDetailsCache class
 * which uses an EHCache v3 Cache for storing and managing
 * AccountDetails object information.
 * This cache is loaded from the database at initialization.
 *
 */
public class AccountDetailsCacheV3 extends AccountDetailsCache {

	/**
	 * Set only when the cache is first obtained; kept so the manager that supplied the cache stays
	 * reachable.
	 */
	private CacheManager cacheMgr;
	/**
	 * Every public method below assumes this is set, so initCache must run before any of them is
	 * called.
	 */
	private Cache<String, AccountDetails> cache;

	/**
	 * Initialize and load this cache from the database.
	 * @see com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache#initCache()
	 */
	protected void initCache() throws Exception {
		// Retrieve the cache of locked accounts
		cache = getAccountLockingCache();
		// Fill in our cache
		loadAccountDetails();
	}

	/**
	 * Retrieve all AccountDetails rows from our database tables
	 * @exception Exception If an error occurs
	 */
	protected void loadAccountDetails() throws Exception {
		// Load directly from the database into our callback,
		// which in turn will write the details to our cache
		AccountLockingDB.getInstance().loadAccountDetails(new AccountsCallbackHandlerImpl());
	}


	/**
	 * Retrieve the cache of locked accounts we use for managing
	 * account locking.
	 * @return The Cache of locked accounts
	 * @throws ServiceException If the cache manager is not available.
	 */
	private Cache<String, AccountDetails> getAccountLockingCache() throws ServiceException {
		// Lazy lookup: once the cache is set, later calls return it without asking SAGCMManager
		// again.
		if (null == cache) {
			// Obtain the caching manager from SAGCMManager by its name.
			// We expect this to be initialized and available by this stage
	    	cacheMgr = SAGCMManager.getInstance().getCacheManager(getCacheManagerName());
	        // A missing manager is fatal here, because initCache would otherwise go on to load
	        // into a null cache.
	        if ( cacheMgr == null ) {
	        	// Cannot proceed without the cache manager for locked Accounts
	   			String msg = new AccountLockingExceptionBundle().getString("ISS.0169.9002");
	        	throw new ServiceException(msg);
	        }
	        // Managing account locking is our own internal cache
	        cache = cacheMgr.getCache("LockedAccounts", String.class, AccountDetails.class);
		}
        // The "LockedAccounts" cache must be configured in that manager with String keys and
        // AccountDetails values, or getCache will not hand it back.
        return cache;
	}


	/**
	 * List the details of all locked user Accounts without storing them locally.
	 * @return Map containing the details of each AccountDetails object,
	 *         keyed by user name.
	 * @see AccountDetailsCache#listAccountDetails()
	 */
	public Map<String,AccountDetails> listAccountDetails() {

		// A fresh map is built on each call, so callers may change it without touching the cache.
		Map<String,AccountDetails> returnMap = new HashMap<>();
		cache.forEach((nextEntry) -> {
			returnMap.put(nextEntry.getKey(), nextEntry.getValue());
		});

	    return returnMap;
	}

	/**
	 * Retrieve the details for a user's Account
	 * @param String userId The id of the user
	 * @return The details of the user's Account
	 * @see AccountDetailsCache#getAccountDetails(String)
	 */
	public AccountDetails getAccountDetails(String userId) {

		// Returns null when the user has no entry.
		return  cache.get(userId);
	}

	/**
	 * Store account details for a user in our cache.
	 * @param userId The user whose authentication details we are adding
	 * @param accountDeatils The Account details we will store
	 */
	public void storeAccountDetails(String userId, AccountDetails accountDetails) {
		// Writes go through the cache, so a failure writing to the store arrives as
		// CacheWritingException; it is logged and not thrown, and the caller is not told.
		try {
			cache.put(userId, accountDetails);
		} catch (CacheWritingException cwe) {
			Object[] params = {userId, cwe.getLocalizedMessage()};
		    JournalLogger.logError(AccountLockingMsgBundle.ERROR_STORING_ACCOUNT, 169, params);
		}
	}

	/**
	 * Remove the details for a user's Account from the cache
	 * @param String userId The id of the user
	 */
	public boolean removeAccountDetails(String userId) {
		// Unlike storeAccountDetails, a failed write here is reported back to the caller as false.
		boolean rc = true;
		try {
			cache.remove(userId);
		} catch (CacheWritingException cwe) {
			Object[] params = {userId, cwe.getLocalizedMessage()};
		    JournalLogger.logError(AccountLockingMsgBundle.ERROR_REMOVING_ACCOUNT, 169, params);
		    rc = false;
		}
		return rc;
	}

	/**
	 * Remove the details for multiple user's Accounts from the cache
	 * @param List<String> usersList The list of users whose Account details we will remove
	 */
	public boolean removeAccountDetails(List<String> accounts) {
	    // A null or empty list returns false and touches nothing.
	    boolean rc = false;
		if (null != accounts && !accounts.isEmpty()) {
		   // Remove all the accounts from cache
		    removeAllFromCache(accounts);
		    // True only means the bulk removal was started; errors from removeAll are not caught
		    // here and reach the caller.
		    rc = true;
		}

	    return rc;
	}


	/**
	 * Check if the user's account is not locked and has the login attempt timed out
	 *
	 * @param  inAccountUser the user related to the object account details
	 * @param  inLimit the number of milliseconds the login attempts timed out
	 * @return boolean whether the user will timeout
	 */
	public boolean timedOutWithoutLock(String inAccountUser, long inLimit) {
		AccountDetails accountDetails = getAccountDetails(inAccountUser);
		boolean rc = false;
		// Only an unlocked account with a recorded entry can time out; a locked account or an
		// unknown user returns false.
		if (accountDetails !=null && 'N' ==accountDetails.getIsAccoutLocked()) {
			// For example, a first failure at 1,000 ms, a current time of 61,000 ms and a limit of
			// 60,000 give a difference of 60,000, which is not greater than the limit, so this is
			// false.
			long diff = System.currentTimeMillis() - accountDetails.getFirstLoginFailedTime();
			rc = diff > inLimit;
		}
		return rc;
	}


	/**
	 * Bulk remove of accounts from cache
	 * @param accounts List of usernames to remove from cache
	 */
	private void removeAllFromCache(List<String> accounts) {
		// The list is copied into a set so that duplicate names are removed only once.
		Set<String> accountsSet = new HashSet<>();
		accountsSet.addAll(accounts);
		cache.removeAll(accountsSet);
	}
}
