package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.KVStoreFactory;

import java.util.Date;
import java.util.Enumeration;

/**
 * Locks live in the key-value store under one context, one entry per node name. Each entry holds
 * OWNER, HOST and LOCK_TIME.
 */
public class RepoLockManager 
	implements LockManagerIf {

	public static final String KEY_ROOT_CONTEXT = "WMSERVER_NAMESPACE_LOCK";
	private static final boolean log = false;

	private IKVStore store;

	private boolean _systemLockingEnabled = true;
	
	public RepoLockManager() throws Exception {
		store = KVStoreFactory.create();
	}

	/**
	 *  Turn on or off the system locking of the namespace. Turning it off removes all
	 *  locks held by the system user.
	 *  @param isEnabled, set to <code>false</code> to turn off. Default is <code>true</code>.
	 * */
	public void setSystemLockingEnabled(boolean isEnabled) {
		_systemLockingEnabled = isEnabled;
		// Turning locking off clears existing system-user locks. Turning it back on restores
		// nothing. A store failure is logged and leaves the remaining locks in place.
		if(!_systemLockingEnabled) {
			try {
				Values entries = store.getAll(KEY_ROOT_CONTEXT);
				Enumeration en = entries.keys();	
				while(en.hasMoreElements()) {
					String name = (String)en.nextElement();
					Values lockInfo = store.get(KEY_ROOT_CONTEXT,name);
					String owner = (String)lockInfo.get("OWNER");
					if(owner.equals("WM_NS_SYSTEM_USER")) {
						store.remove(KEY_ROOT_CONTEXT,name);
					}
				}
			}catch(Exception re) {
				Server.logError(re);
			}
		}
	}


	@Override
	public boolean lock(String name, String user, String host) {
		// With system locking off, system-user requests report success without storing anything.
		if(!_systemLockingEnabled && "WM_NS_SYSTEM_USER".equals(user)) {
			return true;
		}
		boolean returnStatus = false;
		
		try {
			Values lockInfo = (Values)store.get(KEY_ROOT_CONTEXT,name);
			if(lockInfo == null) {
				//Not in store so can add....
				lockInfo = new Values(3);
				lockInfo.put("OWNER",user);
				lockInfo.put("HOST",host);
				Date now = new Date();
				lockInfo.put("LOCK_TIME",now);
				returnStatus = store.put(KEY_ROOT_CONTEXT,name,lockInfo);
			}else{
				String currentOwner = (String)lockInfo.get("OWNER");
				// Relocking by the same owner succeeds without updating HOST or LOCK_TIME. Any
				// other user is refused.
				if(currentOwner.equals(user)) {
					returnStatus = true;
				 } else {
					returnStatus = false;
				 }
			}
		}catch(Exception re) {
			returnStatus = false;
			Server.logError(re);
		}
		
		return returnStatus;
	}

	@Override
	public boolean lock(String name) {
		/* Get the user and host of the current user */

		InvokeState state = InvokeState.getCurrentState();

		String user = InvokeState.getCurrentUser().getName();
		
		String host = null;

		// Without a socket the host is empty, otherwise it is the remote address.
		
		if (state.getSocket() == null) {
				// Without a socket the host is stored as an empty string, not null.
				host = "";
		} else {
				host = state.getSocket().getInetAddress().getHostAddress();
		}
		
		return lock(name,user,host);
	}

	@Override
	public IData getLockDetails(String name) {
		Values lockInfo = null;
		try {
			lockInfo = store.get(KEY_ROOT_CONTEXT,name);
		}catch(Exception re) {
			Server.logError(re);
		}
		return lockInfo;
	}
	
	@Override
	public IData getAllLockDetails() {
		Values details = null;
		try {
			details = store.getAll(KEY_ROOT_CONTEXT);
		}catch(Exception re) {
			Server.logError(re);
		}
		return details;
	}

	@Override
	public boolean isLocked(String name) {
		boolean isLocked = false;
		try {
			isLocked = store.contains(KEY_ROOT_CONTEXT,name);
		}catch(Exception re) {
			Server.logError(re);
		}
		return isLocked;
	}

	@Override
	public boolean unLock(String name) {
		InvokeState.getCurrentState();
		User tmpuser = InvokeState.getCurrentUser();
		String user = tmpuser.getName();
		// Members of the Administrators ACL may remove other users' locks.
		boolean isAdminUser = ACLManager.allow("Administrators", tmpuser);
		return unLock(name,user,isAdminUser);
	}

	@Override
	public boolean unLock(String name, String user, boolean isAdminUser) {
		
		try {
			Values lockInfo = (Values)store.get(KEY_ROOT_CONTEXT,name);
			if(lockInfo == null) {
				// A missing lock counts as unlocked.
				return true;
			}
			String currentOwner = (String)lockInfo.get("OWNER");
			// A system-user lock cannot be removed here, even by an administrator; only
			// systemUnLock removes it.
			if (currentOwner.equals("WM_NS_SYSTEM_USER")) {
				return false;
			}
			if(!(isAdminUser || currentOwner.equals(user))) {
				return false;
			}
			store.remove(KEY_ROOT_CONTEXT,name);
		}catch(Exception re) {
			Server.logError(re);
			return false;
		}
		return true;
	}

	/**
	 *  Removes a lock held by the system user, or any lock when forced.
	 *  Assumes that caller is suitably empowered.
	 *  @param name
	 *  @param forceUnlock remove the lock whoever owns it
	 *  @return true if the name is no longer locked.
	 * */
	@Override
	public boolean systemUnLock(String name, boolean forceUnlock) {
		// With locking off, existing locks are left untouched and the call still reports success.
		if(!_systemLockingEnabled) {
			return true;
		}
		try {
			Values lockInfo = (Values)store.get(KEY_ROOT_CONTEXT,name);
			if(lockInfo == null) {
				return true;
			}
			String currentOwner = (String)lockInfo.get("OWNER");
			if (currentOwner.equals("WM_NS_SYSTEM_USER") || forceUnlock) {
				store.remove(KEY_ROOT_CONTEXT,name);
				return true;
			}
		}catch(Exception re) {
			Server.logError(re);
			return false;
		}
		// A lock held by another user without force is left in place and reported as still locked.
		return false;
	}
	
}
