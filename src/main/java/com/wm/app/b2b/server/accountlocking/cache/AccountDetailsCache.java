/*
 * Holds the account-locking cache behind one shared instance and defines what every backing store
 * must offer. init picks AccountDetailsCacheV3 when CacheManagerConfig.isTCDB() is true and
 * AccountDetailsCacheV2 otherwise, stores it as the static instance, then has it build its cache
 * through initCache. Callers reach it through getInstance, which returns null until init has run.
 */
package com.wm.app.b2b.server.accountlocking.cache;

import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.cache.ehcachev2.AccountDetailsCacheV2;
import com.wm.app.b2b.server.accountlocking.cache.ehcachev3.AccountDetailsCacheV3;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;

import java.util.List;
import java.util.Map;

/**
 * Common abstract class for accessing account locking cache.
 */
public abstract class AccountDetailsCache {
	
	protected static final String ACCT_LOCK_CACHE_NAME = "LockedAccounts";
	
	protected static final String CACHE_MGR_NAME = CacheManagerUtil.generateCacheManagerName("Core");
	
	private static AccountDetailsCache instance;
	private String cacheMgrName = null;
		
	public static synchronized void init() throws Exception {
		// The instance must be set before initCache, because loading stored accounts calls back
		// through AccountsCallbackHandlerImpl into getInstance; with the order swapped that
		// callback would get null.
		instance = initInstance();
		instance.initCache();
	}
	
	public static AccountDetailsCache getInstance() {
		return instance;
	}
	
	private static AccountDetailsCache initInstance() {
		boolean isTcdb = CacheManagerConfig.isTCDB();
		if(isTcdb)
			return new AccountDetailsCacheV3(); 
		else
			return new AccountDetailsCacheV2();
	}
	
	
	/**
	 * Returns the name of this cache manager
	 * @return String
	 */
	public String getCacheManagerName(){
		// Computed on first call and then reused; it is generated from the same "Core" input as
		// CACHE_MGR_NAME.
		if(cacheMgrName == null){
			cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		}
		return cacheMgrName;
	}
	
	protected abstract void initCache() throws Exception;
	
	protected abstract void loadAccountDetails() throws Exception;
	
	public abstract Map<String, AccountDetails> listAccountDetails();
	
	public abstract AccountDetails getAccountDetails(String userId);
	
	public abstract void storeAccountDetails(String userId, AccountDetails accountDetails);
	
	public abstract boolean removeAccountDetails(String userId);
	
	public abstract boolean removeAccountDetails(List<String> accounts);	
	
	/**
	 * In AccountDetailsCacheV2 this is true only for a record that is not locked and whose first
	 * failed login is more than inLimit milliseconds old.
	 */
	public abstract boolean timedOutWithoutLock(String inAccountUser, long inLimit) ;
}
