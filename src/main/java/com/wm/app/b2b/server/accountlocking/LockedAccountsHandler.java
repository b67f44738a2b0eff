package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.util.JournalLogger;

import java.util.concurrent.PriorityBlockingQueue;

/**
 * 
 * This class holds the Queue of LockedAccountDetails objects which has to be unlocked by the time the times out.
 * Along with this queue it also runs in a loop to track the entries which should not to be locked any more and will remove it from 
 * locked accounts.
 * 
 *
 */
public class LockedAccountsHandler implements Runnable{
	
	//Stores the list of accounts which are locked.
	private PriorityBlockingQueue<LockedAccountDetails> lockedAccountQueue = new PriorityBlockingQueue<LockedAccountDetails>();
	
	private static boolean isRunning=true;
	
	private static LockedAccountsHandler singleInstance = new LockedAccountsHandler();
	
	private LockedAccountsHandler() {
		super();
	}
	
	public static LockedAccountsHandler getInstance(){
		return singleInstance;
	}
	
	@Override
	public void run() {
		/* The loop blocks on the queue until a locked account is available.
		 * Once an entry is taken, its user id is looked up in the account details cache.
		 * If the account is no longer there, the loop just continues.
		 * If the account is still locked and has a positive block duration, the thread sleeps for
		 * the remaining part of that duration and then unlocks the account.
		 */
		
		while(isRunning && !Thread.interrupted()){
			AccountDetailsCache cache = AccountDetailsCache.getInstance();
			// The block duration is read on every pass, so a change to the setting applies to the
			// next account taken from the queue.
			long blockingDuration = AccountLockingManager.getInstance().getAccountLockingSetting().getBlockDurationMillis();
			
			try {
				
				// Blocks until an entry is available; the queue hands out entries in their natural
				// order, not insertion order.
				LockedAccountDetails lockedAccountDetails = lockedAccountQueue.take();
				String userId = lockedAccountDetails.getUserId();
				if(cache.getAccountDetails(userId) !=null){
					long millisToBlock = lockedAccountDetails.getBlockDuration(); 
					if(millisToBlock>0){
						// Sleeps only for what is left of the block, counted from the entry time;
						// an entry already past its time unlocks at once.
						nap(millisToBlock, lockedAccountDetails.getEntryTime());
						// The account may have been removed while sleeping, so unlock checks the
						// cache again.
						unlock(cache, userId, blockingDuration);
					}
				}
				
			} catch (InterruptedException e) {
				Server.logError(e);
				break;
			}
		}
		// Once the loop ends the flag stays false, so a new run() exits immediately.
		isRunning=false;
	}

		
	private void nap(long inMillisToBlock, long inLockedTime) throws InterruptedException {
		long millisAlreadyBlocked = System.currentTimeMillis() - inLockedTime;
		long millisToSleep = inMillisToBlock - millisAlreadyBlocked; 
		if(millisToSleep>0){
			Thread.sleep(millisToSleep);
		}
		
	}
	private void unlock(AccountDetailsCache inCache, String inUserId, long inBlockingDur) {
		if (inCache.getAccountDetails(inUserId) != null ) {
			// A non-positive block duration from the setting leaves the account in the cache;
			// audit, journal and alert happen only when the removal succeeded.
			if(inBlockingDur>0 && inCache.removeAccountDetails(inUserId)){
				
				if (AuditLogManager.isSecurityLogEnabled())
					AuditLogManager.securityLog("AUTHENTICATION", "403", "SUCCESS", new Object[] { inUserId });

				JournalLogger.logInfo(8, 169, new Object[] { inUserId });
				
				AccountLockingManager.emitAlertForUnlock(inUserId);

			}
		}
	}
	
	public void lockAccount(LockedAccountDetails account){
		synchronized (this) {
			// The contains check keeps an account from being queued twice; the lock keeps the
			// check and put together.
			if(!lockedAccountQueue.contains(account))
				lockedAccountQueue.put(account);
		}
	}

	public void unlockAccount(LockedAccountDetails account){
		synchronized (this) {
			if(lockedAccountQueue.contains(account)){
				lockedAccountQueue.remove(account);
			}
		}
	}
	
	public boolean isAccountLocked(LockedAccountDetails account){
		synchronized (this) {
			if(lockedAccountQueue.contains(account)){
				return true;
			} else {
				return false;
			}
		}
	}
		
	public static void shutdown() {
		// Only stops the loop before its next pass; a thread blocked in take() or sleep() stays
		// there until it wakes.
		isRunning=false;
	}
	
	
}
