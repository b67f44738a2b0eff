/*
 * Implements the account-locking cache on an Ehcache 2 cache named LockedAccounts, taken from the
 * cache manager for the "Core" name. initCache binds the cache, registers
 * AccountLockingDetailsWriter so writer-based puts and removes also reach the database, then loads
 * stored accounts, which come back through AccountsCallbackHandlerImpl into storeAccountDetails.
 * Single stores and removals go through the writer and restore the earlier cache entry if it
 * throws. Bulk removal deletes from the database first and only then from the cache.
 */
package com.wm.app.b2b.server.accountlocking.cache.ehcachev2;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockingDB;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.accountlocking.cache.AccountsCallbackHandlerImpl;
import com.wm.app.b2b.server.accountlocking.resources.AccountLockingExceptionBundle;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.JournalLogger;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Class for accessing the account locking cache backed by Ehcache 2.
 */
public class AccountDetailsCacheV2 extends AccountDetailsCache
{
	private Ehcache cache = null;
	
	@Override
	protected void initCache() throws Exception {
		// The field is set first because the public methods use cache directly and the loaded
		// records are stored into it.
		cache = getAccountLockingCache();
		registerWriter();
		loadAccountDetails();		
	}

	@Override
	protected void loadAccountDetails() throws Exception {
		AccountLockingDB.getInstance().loadAccountDetails(new AccountsCallbackHandlerImpl());		
	}

	private void registerWriter() throws ServiceException {
		getAccountLockingCache().registerCacheWriter(new AccountLockingDetailsWriter());
	}

	private Ehcache getAccountLockingCache() throws ServiceException {
		
		// Looked up once; if no cache manager exists under the generated name, a ServiceException
		// with a bundled message stops initialisation.
		if(cache == null) {
			String cacheMgrName = getCacheManagerName();
			CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
			if(cm ==null){
				String msg = new AccountLockingExceptionBundle().getString("ISS.0169.9002");
				throw new ServiceException(msg);
			}
			cache = cm.getEhcache(ACCT_LOCK_CACHE_NAME);
		}
		
		return cache;
	}	
	
	@Override
	public Map<String, AccountDetails> listAccountDetails() {
		Map<String, AccountDetails> accounts = new HashMap<String, AccountDetails>();
		// Builds a fresh map from the current keys, reading each value again with get.
		for (Object userId : cache.getKeys()) {
			accounts.put((String)userId, (AccountDetails)cache.get(userId).getObjectValue());
		}
		
		return accounts;
	}

	@Override
	public AccountDetails getAccountDetails(String userId) {
		return getWithLoader(userId, cache);
	}

	private AccountDetails getWithLoader(String userId, Ehcache inCache) {
		AccountDetails accountDetails = null;
		try {
			// Any cache error is logged and yields null, so callers see a failed read the same as
			// an absent user.
			Element element = inCache.get(userId);
			if(element != null){
				accountDetails = (AccountDetails)element.getObjectValue();
			}
		} catch (Exception ce) {
			JournalLogger.logError(2, 169, new Object[]{userId,ce.getLocalizedMessage()});
		}
		
		return accountDetails;
	}

	@Override
	public void storeAccountDetails(String userId, AccountDetails accountDetails) {
		Element element = createElement(userId, accountDetails);
		// After a successful write the flag becomes true, so the next store of the same object
		// updates the row instead of inserting it; a new record is inserted once, then updated on
		// later stores.
		if(putWithWriter(cache, userId, element, accountDetails.isUpdate()))
			accountDetails.setUpdate(true);
			
	}

	@Override
	public boolean removeAccountDetails(String userId) {
		return removeWithWriter(cache, userId);
	}
	
	@Override
	public boolean removeAccountDetails(List<String> accounts) {
		if(accounts != null && !accounts.isEmpty()) {
			try {
				// The database delete runs first; on SQLException the cache is left as it was and
				// false is returned, so both stores keep the accounts.
				AccountLockingDB.getInstance().deleteAccoutDetails(accounts);
				removeAllFromCache(accounts);
				return true;
			} catch (SQLException e) {
				JournalLogger.logError(5, 169, new Object[]{String.join(",", accounts), e.getLocalizedMessage()});
			}
		}
		
		return false;
	}
	
	@Override
	public boolean timedOutWithoutLock(String inAccountUser, long inLimit) {
		// Example: first failure at 1000 ms, now 7000 ms, limit 5000 gives diff 6000 and true; a
		// missing record or a flag other than 'N' gives false.
		Element e = cache.get(inAccountUser);
		long diff =-1;
		boolean rc = false;
		if(e !=null) {
			AccountDetails accountDetails = (AccountDetails)e.getObjectValue();
			if(accountDetails !=null &&  'N' == accountDetails.getIsAccoutLocked()) {
				diff = System.currentTimeMillis() - accountDetails.getFirstLoginFailedTime();
				rc = diff > inLimit; 
			}
		}	
		
		return rc;
	}
	
	private boolean putWithWriter(Ehcache cache, String key, Element element, boolean isUpdate){

		boolean success = false;
		// The old element is read before writing so a failed write can be undone: it is put back
		// if it existed, otherwise the new key is removed. Failures are logged with 4 for updates
		// and 3 for inserts.
		Element prevElement = cache.get(key);
		
		try {
			cache.putWithWriter(element);
			success = true;
		} catch (Exception ce) {
			success = false;
			if (prevElement != null) {
				cache.put(prevElement);
			}else{
				cache.remove(key);
			}
			if(isUpdate){
				JournalLogger.logError(4, 169, new Object[]{key,ce.getLocalizedMessage()});
			}else{
				JournalLogger.logError(3, 169, new Object[]{key,ce.getLocalizedMessage()});
			}
		}	
		return success;
	}
	
	private boolean removeWithWriter(Ehcache cache, String key) {
		boolean success = false;
		// An absent key returns false without reaching the database; if the writer throws, the old
		// element is put back with a plain put, which skips the writer.
		Element element = cache.get(key);
		if(element != null){
			try {
				cache.removeWithWriter(key);		
				success = true;
			} catch (Exception ce) {
				success = false;
				cache.put(element);	
				JournalLogger.logError(5, 169, new Object[]{key,ce.getLocalizedMessage()});
			}
		}
		
		return success;
	}
	
	private void removeAllFromCache(List<String> accounts) {
		cache.removeAll(accounts);	
	}

	private Element createElement(String key, AccountDetails accountDetails){
		Element element = new Element(key, accountDetails);

		// With no expiry, records leave the cache only through the remove methods.
		element.setTimeToLive(0); // never expire element
		element.setTimeToIdle(0); // never expire element
		
		return element;
	}
}
