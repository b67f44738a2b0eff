/*
 * Writes changes from the account-locking Ehcache through to the database via AccountLockingDB.
 * write inserts or updates one account, chosen by its update flag. delete removes the row by user
 * id. Any failure is rethrown as CacheException, so the cache call that triggered it fails too.
 * Batch operations, throwAway, init and dispose do nothing, and clone always throws.
 */
package com.wm.app.b2b.server.accountlocking.cache;

import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockingDB;

import java.util.Collection;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;
import net.sf.ehcache.writer.writebehind.operations.SingleOperationType;

public class AccountLockingDetailsWriter implements CacheWriter {

	public void init() {
		
	}

	public void dispose() throws CacheException {
		
	}

	@Override
	public void write(Element element) throws CacheException {
		
		if(element == null){
			return;
		}
		AccountDetails account;
		try {
			// The element's value is cast to AccountDetails; a value of another type fails here
			// and is wrapped below like a database error.
			account = (AccountDetails)element.getObjectValue();
			// The flag says whether a row already exists: false means first write of this account,
			// so an insert runs.
			if(account.isUpdate()){
				AccountLockingDB.getInstance().updateAccoutDetails((AccountDetails)account);
			}else{
				AccountLockingDB.getInstance().insertAccountDetails((AccountDetails)account);
			}
		} catch (Throwable t) {
			// Rethrowing lets callers such as AccountDetailsCacheV2.putWithWriter catch the
			// failure and roll the cache back.
			throw new CacheException(t);
		}
	}

	/* (non-Javadoc)
	 * @see net.sf.ehcache.writer.CacheWriter#writeAll(java.util.Collection)
	 */
	public void writeAll(Collection<Element> arg0) throws CacheException {
		//Not used.
	}

	@Override
	public void delete(CacheEntry entry) throws CacheException {
		
		if(entry ==null){
			return ;
		}
		// Only the user id from the stored value is needed to delete the row.
		Element element = entry.getElement();
		AccountDetails account = (AccountDetails)element.getObjectValue();
		
		try {
			AccountLockingDB.getInstance().deleteAccoutDetails(account.getUserId());
		} catch (Throwable t) {
			throw new CacheException(t);
		}
	}

	/* (non-Javadoc)
	 * @see net.sf.ehcache.writer.CacheWriter#deleteAll(java.util.Collection)
	 */
	public void deleteAll(Collection<CacheEntry> arg0) throws CacheException {
		//Not used.
	}

	/* (non-Javadoc)
	 * @see net.sf.ehcache.writer.CacheWriter#throwAway(net.sf.ehcache.Element, net.sf.ehcache.writer.writebehind.operations.SingleOperationType, java.lang.RuntimeException)
	 */
	public void throwAway(Element element, SingleOperationType arg1,
			RuntimeException exception) {
		//Not used.
	}

	/* (non-Javadoc)
	 * @see net.sf.ehcache.writer.CacheWriter#clone(net.sf.ehcache.Ehcache)
	 */
	public CacheWriter clone(Ehcache arg0) throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
