/*
 * Picks one lock manager implementation when the class loads, based on the configured locking
 * mode, and sends every static lock, unlock and lookup call to it. On top of those pass-through
 * calls, lockNode and unLockNode check write ACLs and treat the Java services of one package under
 * one interface as a group. Locking one of them locks all of them, undoing earlier locks if one
 * fails, and unlocking one unlocks all of them. getLockStatus classifies a lock record against the
 * calling user. getLockedNodesForUser sorts the visible locks by name into user, system and other
 * groups. Lock records are IData read through their OWNER key, and system-held locks carry the
 * WM_NS_SYSTEM_USER owner.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.ns.resources.NSLockManagerBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;
import com.wm.util.Config;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.util.Hashtable;
import java.util.Vector;

public class NSLockManager {

    /**
     * The value of this property is compared case-insensitively against the four mode constants
     * below.
     */
    public static final String KEY_NS_LOCK_PROPERTY = "watt.server.ns.lockingMode";
    public static final String NO_LOCKING           = "none";
    public static final String FULL_LOCKING         = "full";
    public static final String SYSTEM_LOCKING       = "system";
    public static final String VCS_LOCKING          = "vcs";
    
    /**
     * These are the status codes returned by getLockStatus; lockNode compares the result against
     * the plain number 3, so USER_LOCKED must keep the value 3.
     */
    private static final Integer UNLOCKED = new Integer(2);
    private static final Integer USER_LOCKED = new Integer(3);
    private static final Integer OTHER_LOCKED = new Integer(4);    
    private static final Integer SYSTEM_LOCKED = new Integer(5);
    
    /**
     * Assigned only in the static initializer, and each static wrapper below delegates to it.
     */
    private static LockManagerIf _lockManager;
    private static String _lockingMode = FULL_LOCKING;
	/**
	 * Set only when vcs mode is configured; in that mode _lockingMode still reports full, so only
	 * this flag tells the two apart.
	 */
	private static boolean _isVCSLockingMode = false;

    static {
    	_lockingMode = Config.getProperty(FULL_LOCKING, KEY_NS_LOCK_PROPERTY);
	    try {
	        // VCS mode uses the repository manager with system locking switched off, so system
	        // locks behave differently there than in plain full mode.
	        if (VCS_LOCKING.equalsIgnoreCase(_lockingMode)) {
				_lockingMode = FULL_LOCKING;
				_isVCSLockingMode = true;
				RepoLockManager rlm = new RepoLockManager();
				rlm.setSystemLockingEnabled(false);
				_lockManager = rlm;
	        } else if (FULL_LOCKING.equalsIgnoreCase(_lockingMode)) {       		        		
	            _lockManager = new RepoLockManager();
	        } else if (SYSTEM_LOCKING.equalsIgnoreCase(_lockingMode)) {
	            _lockManager = new SystemLockManager();
	        } else if (NO_LOCKING.equalsIgnoreCase(_lockingMode)) {
	            _lockManager = new DummyLockManager();
	        } else {
	            // Any unrecognized value, for example "partial", falls back to the dummy manager
	            // and resets the reported mode to none.
	            _lockManager = new DummyLockManager();
	            _lockingMode = NO_LOCKING;
	        }
	    } catch (Exception e) {
	        System.out.println("Exception while initializing the LockManager " + e); 
	        _lockingMode = NO_LOCKING;
	        _lockManager = new DummyLockManager();
	    }
    }
    
    public static String getLockingMode() {
    	return _lockingMode;
    }
    
    public static boolean isVCSLockingMode() {
    	return _isVCSLockingMode;
    }

    public static boolean lock(String name, String user, String host) {
        return _lockManager.lock(name, user, host);
    }
   
    public static boolean lock(String name) {
        return _lockManager.lock(name);
    }
   
    public static IData getLockDetails(String name) {
        return _lockManager.getLockDetails(name);
    }
    
    public static IData getAllLockDetails() {
    	return _lockManager.getAllLockDetails();
    }

    public static boolean isLocked(String name) {
        return _lockManager.isLocked(name);
    }
   
    public static boolean unLock(String name) {
        return _lockManager.unLock(name);
    }
   
    public static boolean unLock(String name, String user, boolean isAdminUser) {
        return _lockManager.unLock(name, user, isAdminUser);
    }
   
    public static boolean systemUnLock(String name, boolean forceUnlock) {
        return _lockManager.systemUnLock(name, forceUnlock);
    }

    /**
     * A null record means no lock. Otherwise OWNER is checked against the system user first, then
     * against the name of the current invoke-state user. Example: a lock owned by "alice" gives
     * USER_LOCKED (3) when alice calls and OTHER_LOCKED (4) when bob calls.
     */
    public static Integer getLockStatus(IData lockInfo) {
    	
        Integer returnCode = null;
        if( lockInfo == null) {
            returnCode = UNLOCKED;
        } else {
        	String currentOwner = null;
	        IDataCursor cr = lockInfo.getCursor();
	        if(cr.first("OWNER")) {
	            currentOwner = (String)cr.getValue();
	        }
	        cr.destroy();

	        if(currentOwner.equals("WM_NS_SYSTEM_USER")) {
	        	returnCode = SYSTEM_LOCKED;
	        } else {
		        InvokeState is = InvokeState.getCurrentState();
		        User u = (User)is.getCurrentUser();
		        String user = u.getName();
	
		        if(currentOwner.equals(user)) {
		        	returnCode = USER_LOCKED;
		        } else {
		        	returnCode = OTHER_LOCKED;
		        }
	        }
        }
	        
        return returnCode;
    }
    
    /**
     * Returns full names as Strings, not nodes. When ifcName is the service's own interface, as in
     * lockNode and unLockNode, the list includes the service itself.
     */
    public static Vector getSiblingJavaServices( NSService nsSvc, NSName ifcName) {
        NSInterface parentNode = (NSInterface) Namespace.current().getNode(ifcName);
        NSNode[] siblingSvcs = parentNode.getNodesByType(new NSType[] {nsSvc.getNodeTypeObj()});
        
        // Collect the Java services of the same package under this interface.
        Vector siblingJSvcs = new Vector( siblingSvcs.length );
        String pkg = nsSvc.getPackage().getName();
        
        for( int i=0; i<siblingSvcs.length; i++ ) {
            try {
                NSService sSvc = (NSService)siblingSvcs[i];
                // An exception on one node, such as a failed cast, only drops that node from the
                // list; the loop goes on.
                if( sSvc.getServiceType().isJavaService()) {
                    if(pkg.equals(sSvc.getPackage().getName())) {
                        siblingJSvcs.addElement(siblingSvcs[i].getNSName().getFullName());
                    }
                }
            } catch( Exception e ) {}
        }
        return( siblingJSvcs );
    }

    /**
     * All or nothing: siblings are locked in list order, and at the first failure every earlier
     * one is unlocked and false is returned. returnData, when given, receives FAILED_SVC, OWNER if
     * known, and canWrite false on an ACL refusal, or DEPENDENT_LOCKS on success. Example: for
     * siblings A, B, C where B fails, A is unlocked and FAILED_SVC is B.
     */
    public static boolean lockSiblingJavaSvcs( NSService svc, NSName ifcName, Hashtable returnData, boolean systemLock ) {
        Vector dependentNodes = getSiblingJavaServices(svc, ifcName);

    	
        // Lock the rest of the nodes, if we are able to lock all nodes.
        // return true else false.
        int siblingNo = dependentNodes.size();
        boolean acquiredLock = false;
        boolean canWrite = false; 
        for( int i=0; i<siblingNo; i++ ) {
        	// System locks are taken for WM_NS_SYSTEM_USER on this server without an ACL check;
        	// user locks need write access to each sibling.
        	if(systemLock) {
        		acquiredLock = lock((String)dependentNodes.elementAt(i), "WM_NS_SYSTEM_USER",
        				ServerAPI.getServerName());
        	} else {
        		String nsn = (String)dependentNodes.elementAt(i);
        		canWrite = ACLManager.writeAcl(nsn);
        		if(canWrite) {
        			acquiredLock = lock(nsn);
        		} else {
        			//We need to unlock nodes locked in previous iterations.
        			for( int k=0; k<i; k++ ) unLock((String)dependentNodes.elementAt(k));
        			acquiredLock = false;
        		}
        	}
        	
            // Only indexes 0 to i-1 are released, because the sibling at i was not locked by this
            // call.
            if( !acquiredLock) { 
                // roll back all the nodes that are locked in the iterations
                // before this one. 
                for( int j=0; j<i; j++ ) unLock((String)dependentNodes.elementAt(j));

                // populate the failed nodes data to be used in the returnData 
                // hashtable. 
                if(!canWrite && returnData != null) {
                	returnData.put("canWrite", new Boolean(false));
                }
                if( returnData != null ) {
                    returnData.put("FAILED_SVC", dependentNodes.elementAt(i));

                    // If the locking process failed, then find the lock details
                    // for the current node and returns the owner information.
                    IData lockDetails = getLockDetails((String)dependentNodes.elementAt(i));

                    String owner = null;
                    if( lockDetails != null ) {
                        IDataCursor detCr = lockDetails.getCursor();
                        if(detCr.first("OWNER")) {
                            owner = (String)detCr.getValue();
                        }
                        detCr.destroy();
                    }

                    if( owner != null ) {                    
                    	returnData.put( "OWNER", owner );
                    }
                }
                return false;
            } 
        }

        if( dependentNodes != null ) {
            if( returnData != null ) {
                returnData.put("DEPENDENT_LOCKS", dependentNodes);
            }
        }    
        
        return true;
    }    
    
    /**
     * Returns USER_LOCKS, SYSTEM_LOCKS and OTHER_LOCKS, each keyed by node name, plus
     * USER_LOCKED_NODES. Visibility is judged for the invoking user, while ownership is judged for
     * the user argument, and the two can differ.
     */
    public static IData getLockedNodesForUser(String user) {
		IData allLocks = getAllLockDetails();
		IDataCursor lockCr = allLocks.getCursor();
        
        IData result = IDataFactory.create();
        IData userLocks = IDataFactory.create();
        IDataCursor userCr = userLocks.getCursor();
        
        IData otherLocks = IDataFactory.create();
        IDataCursor otherCr = otherLocks.getCursor();
        
        IData systemLocks = IDataFactory.create();
        IDataCursor systemCr = systemLocks.getCursor();

        IDataCursor dstCr = result.getCursor();
        
        Vector userLockedVector = new Vector();
        Namespace nSpace = Namespace.current();

    	Vector keysVector = new Vector();
        InvokeState is = InvokeState.getCurrentState();
        String currentUser = is.getCurrentUser().getName();
        // First pass: keep only the lock names the caller may see.
        while(lockCr.next()) {
            String nodeName = lockCr.getKey();
    		// Nodes the caller cannot browse are listed only when the caller owns the lock.
    		if (ACLManager.browseAcl(nodeName)) {
    			keysVector.addElement(nodeName);
    		} else {
    			//node names that the user cannot browse should only be shown if
    			// the same user has owned the lock.		
    			if (currentUser.equals(((Values)lockCr.getValue()).get("OWNER"))) {
    				keysVector.addElement(nodeName);
    			}			
    		}
        }
        
        String[] keysArray = (String[])keysVector.toArray(new String[0]);
        // Sorting first means each group is filled in name order, since insertAfter adds each
        // entry after the last one.
        keysArray = QuickSort.sort(keysArray);
		NSNode node=null;
        for (int i = 0; i < keysArray.length; i++) {
    		String nodeName = keysArray[i];
            // Second pass: moves the cursor back to each kept key to fetch its details.
            lockCr.first(nodeName);
            Values lockDetails = (Values)lockCr.getValue();
            String currentOwner = (String)lockDetails.get("OWNER");
            // Example: called for "bob" by an admin, bob's locks go to USER_LOCKS, system-held
            // locks to SYSTEM_LOCKS, and all other locks to OTHER_LOCKS.
            if (currentOwner.equals(user)) {
                userCr.insertAfter(nodeName, lockDetails);
                // A lock whose node is no longer in the namespace stays in USER_LOCKS but is left
                // out of the node array.
                node = nSpace.getNode(nodeName);
                if (node != null) {
                    userLockedVector.addElement(node);
                }
            } else {
            	if(currentOwner.equals("WM_NS_SYSTEM_USER")) {
            		systemCr.insertAfter(nodeName, lockDetails);
            	} else {
                    otherCr.insertAfter(nodeName, lockDetails);
            	}
            }
        }
        otherCr.destroy();
        lockCr.destroy();
        systemCr.destroy();
        
        // The USER_LOCKED_NODES key is left out entirely when no user-owned node resolves.
        if (userLockedVector.size() > 0) {
            NSNode[] userLockedNodes = (NSNode[]) userLockedVector.toArray(new NSNode[0]);
            dstCr.insertAfter("USER_LOCKED_NODES", userLockedNodes);
        }
        
        dstCr.insertAfter("USER_LOCKS", userLocks);
        dstCr.insertAfter("SYSTEM_LOCKS", systemLocks);
        dstCr.insertAfter("OTHER_LOCKS", otherLocks);
        dstCr.destroy();

        return result;
		
	}
    
	public static final boolean lockNode(String nsn) throws LocalizedException { 
		return lockNode(nsn,null);
	}

	/**
	 * Throws if the node does not exist. A caller without write access passes only when it already
	 * holds the lock. A Java service locks its whole sibling group, either returning true or
	 * throwing; any other node locks alone and returns the manager's result.
	 */
	public static final boolean lockNode(String nsn, Hashtable returnData) throws LocalizedException { 
		if (nsn == null) return false;
		// A local table makes sure FAILED_SVC, OWNER and canWrite can be read below even when the
		// caller passes none.
		if (returnData == null) returnData = new Hashtable();
		NSName nsName = NSName.create(nsn);    
		NSNode node = Namespace.current().getNode(nsName);

		if (node == null) {
			throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);
		}

		// Read before any locking, so it describes the lock as it was before this call.
		IData lockDetails = NSLockManager.getLockDetails(nsn);        
		if(!ACLManager.writeAcl(nsn)) {
    		// cannot write lock on that service
			// Allow it only if the node is already locked by the current user.
			if(lockDetails == null) {
				throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
			} else {
				Integer lockStatus = NSLockManager.getLockStatus(lockDetails);
				 // 3 == USER_LOCKED
				if (lockStatus.intValue()!=3){
					throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
				}
			}
    	}		
		
		boolean acquiredLock = false;	        
		if(node.getNodeTypeObj().equals(NSService.TYPE)) {
			NSService svc = (NSService)node;
			if(svc.getServiceType().isJavaService()) {
				NSName ifcName = svc.getNSName().getInterfaceNSName();            
				// Make sure that all others are waiting for this thread. Because
				// we are locking all siblings... need these to be atomic to avoid
				// lock contention issues.
				synchronized(ifcName) {
					acquiredLock = NSLockManager.lockSiblingJavaSvcs(svc, ifcName, returnData, false);	                
					// The owner comes from this node's earlier lock if there was one, otherwise
					// from the OWNER recorded for the sibling that failed.
					String owner = null;
					if( lockDetails != null ) {
						IDataCursor detCr = lockDetails.getCursor();
						if(detCr.first("OWNER")) {
							owner = (String)detCr.getValue();
						}
						detCr.destroy();
					} else {
						owner = (String)returnData.get("OWNER");
					}
	                
					// On the Java path a failure always throws: NO_WRITE_PRIVS when a sibling
					// failed the ACL check, otherwise UNABLE_TO_LOCK, with the failed sibling's
					// name and the owner as arguments.
					if (!acquiredLock)  {
						Object[] args = {returnData.get("FAILED_SVC") ,owner};
						Boolean canWrite = (Boolean)returnData.get("canWrite");
						if(canWrite != null && !canWrite.booleanValue()) {
							throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", args);
						} else {
							throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_UNABLE_TO_LOCK, "", args);
						}
					}
				}
               
			} else { //Non Java Services cannot have dependent nodes
				acquiredLock = NSLockManager.lock(nsName.getFullName()); 
			}            
		} else { //If not service, then lock should work
			acquiredLock = NSLockManager.lock(nsName.getFullName());
		}   
		return acquiredLock;
	}
		
	public static final boolean unLockNode(String nsn) throws LocalizedException { 
		return unLockNode(nsn,null);
	}

	/**
	 * Without write access, a caller may unlock only a node whose recorded OWNER is that caller; a
	 * node with no lock, or with no OWNER entry, goes ahead. Java services unlock every sibling;
	 * other nodes unlock alone and always report true.
	 */
	public static final boolean unLockNode(String nsn, Vector returnData) throws LocalizedException {
		// use the name to get the node to unlock

		if (nsn == null) return false;

		NSName nsName = NSName.create(nsn);     
		NSNode node = null;
        
		Namespace nSpace = Namespace.current();             
		node = nSpace.getNode(nsName);

		if(node == null )
			throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NODE_NOT_EXIST, "", nsn);

		// Check if the node has write permissions.. if not, do not allow
		// the user to unlock nodes. 
		if( !ACLManager.writeAcl(nsn)) {

			IData lockDetails = NSLockManager.getLockDetails(nsn);        
			if( lockDetails != null ) {
				IDataCursor ldic = lockDetails.getCursor();
				if(ldic.first("OWNER")) {
					String currentUser = InvokeState.getCurrentUser().getName();
					String owner = (String)ldic.getValue();
					if (!currentUser.equals(owner)) {
						// The cursor is destroyed here because the throw skips the destroy call
						// below.
						ldic.destroy();
						throw new LocalizedException(NSLockManagerBundle.class, NSLockManagerBundle.NS_NO_WRITE_PRIVS, "", nsn);
					}
				}
				ldic.destroy();
			}             
		}

		boolean unLocked = false;
		//If the node was successfully locked, then we should be able to remove
		//lock.
        Vector dependentNodes = null;
        if(node != null && node.getNodeTypeObj().equals(NSService.TYPE)) {
            NSService svc = (NSService)node;
            if( svc.getServiceType().isJavaService()) {
                NSName ifcName = svc.getNSName().getInterfaceNSName();                
                // Make sure that all others are waiting for this thread. Because
                // we are unlocking all siblings... need these to be atomic to avoid
                // lock contention issues.
                synchronized( ifcName ) {
                    dependentNodes = NSLockManager.getSiblingJavaServices(svc, ifcName);
                    
                    // Unlock all sibling nodes, stopping at the first failure.
                    int siblingNo = dependentNodes.size();
                    // Stops at the first failure: earlier siblings stay unlocked, later ones keep
                    // their locks, and false is returned.
                    for( int i=0; i<siblingNo; i++ ) {
                        String nodeName = (String)dependentNodes.elementAt(i);
                        unLocked = NSLockManager.unLock(nodeName );
                        if(!unLocked) break;
                    }
                }
            } else {                
                // The manager's result is not checked here; true is reported either way.
                NSLockManager.unLock(nsName.getFullName());
                unLocked = true;
            }
        } else {
            NSLockManager.unLock(nsName.getFullName());
            unLocked = true;
        }
        
        // Adds the full sibling list, not just the nodes actually unlocked, and only for Java
        // services.
        if( returnData!= null && dependentNodes!= null ) {
            for( int i=0; i<dependentNodes.size(); i++ ) {
                returnData.addElement(dependentNodes.elementAt(i));
            }
        }
		return unLocked;
	}

}
