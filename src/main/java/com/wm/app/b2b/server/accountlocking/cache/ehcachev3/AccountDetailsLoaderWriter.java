package com.wm.app.b2b.server.accountlocking.cache.ehcachev3;

import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockingDB;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * Class to manage the loading and writing of details of locked user accounts
 * to the Account locking cache.
 * This class acts as a bridge between the cache and its database storage.
 * 
 */
public class AccountDetailsLoaderWriter implements CacheLoaderWriter<String, AccountDetails>{


	/**
	 * Delete the user account details from our DB tables.
	 * @param inUserId The user we are removing
	 */
	public void delete(String inUserId) throws Exception {
		// Runs when the cache removes an entry, so a removal reaches the database as well.
		AccountLockingDB.getInstance().deleteAccoutDetails(inUserId);
	}
	
	/**
	 * Retrieve the user account details from our DB tables.
	 * @param inUserId The user we are retrieving
	 */
	public AccountDetails load(String inUserId) throws Exception{
		// Runs on a cache miss; whatever this returns is what the cache hands back.
		return (AccountLockingDB.getInstance().getAccountDetails(inUserId));
	}

	/**
	 * Write the user account details to our DB tables.
	 * @param inUserId The user we are writing
	 * @param inDetails The user's account locking details
	 */
	public void write(String inUserId, AccountDetails inDetails) throws Exception{
		// The isUpdate flag on the details, not whether a row exists, decides between update and
		// insert, so the caller must set it correctly.
		if ( inDetails.isUpdate() ) {
			// Update an existing user account
			AccountLockingDB.getInstance().updateAccoutDetails(inDetails);
		} else {
			// Adding a new user account
			AccountLockingDB.getInstance().insertAccountDetails(inDetails);
		}
	}
}
