package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.KVStoreFactory;

import java.util.Date;
import java.util.Enumeration;

/**
 *  NameSpace Locking Mechanism - This provides the implimentation for locking NSNode.
 * 	This Class provides clients with a way to exclusively modify the content of an NSNode in a
 * 	transaction. this implimentation locksNSNodes across transactions
 * 
 * 
 */
public class SystemLockManager implements LockManagerIf 
{

	private static final boolean log = true;
	public static final String KEY_ROOT_CONTEXT = 
		            "WMSERVER_SYSTEM_ONLY_NAMESPACE_LOCK";
	private IKVStore store;
	 
	public SystemLockManager() throws Exception
	  {
	     // Every lock lives in the store returned by the factory; the three-value entries written
	     // by lock are what the other methods read.
	     this.store = KVStoreFactory.create();
		 
	    
	  } 
	
	/**
	 * lock an NSNode written to supprt a specific user In this case 'WM_NS_SYSTEM_USER'
	 * @param name
	 * 
	 * @return boolean true if the lock succeeds false if it fails 
	 */
	public synchronized boolean lock(String name, String user, String host) 
	{  
	      boolean returnStatus = false;
	      try
	      {
       	   	  // Check that this is a valid user requesting a lock
			    if (!"WM_NS_SYSTEM_USER".equals(user))
			      	return true;
			    
			   Values lockInfo = null;  
			   try 
			   {
			       // A failed read counts as no entry, so a store error turns into a fresh lock
			       // being written below.
			       lockInfo =  (Values) store.get(KEY_ROOT_CONTEXT,name);
			   }
			   catch (Exception e)
			   {
			       lockInfo = null;
			   }
		     
		      if (lockInfo ==null)
		      {
		    	  // The entry holds OWNER, HOST and LOCK_TIME. Only OWNER is consulted again when
		    	  // a lock or unlock decision is made.
		    	  lockInfo = new Values(3);
					  
					 lockInfo.put("OWNER",user);
					 lockInfo.put("HOST",host); 
					 lockInfo.put("LOCK_TIME", new Date());
					 System.out.println("SystemLockManager.D--->locking Node "+name +" for user="+user);
		    	     store.put(KEY_ROOT_CONTEXT, name,lockInfo); // lock the Namespace		    	  
		    	    
		    	     returnStatus = true;
       	  }
       	  else
       	  {
       		      String currentOwner = (String) lockInfo.get("OWNER");
				 	  // Re-locking by the same owner succeeds and keeps the first entry as it is,
				 	  // so LOCK_TIME and HOST stay unchanged.
				 	  if (!currentOwner.equals(user))
				 	  {
				 		returnStatus = false;
				 		
				 	  }
				 	  else // else the current owner owns the lock and it is still valid
				 	  { System.out.println("SystemLockManager.D--->locking previously locked Node "+name +" user="+user);
				 		 returnStatus = true;
				 		 
				 	  }
       	  }
			
	      }
	      catch (Exception re) 
	      {
	    	  // Any failure, the write included, is reported as a lock that was not taken.
	    	  System.out.println("Exception in SystemLockManager.lock"+re+ " NSNode="+name);
	    	  returnStatus = false;
	      }
	      return returnStatus;
	}
	
	 
	
	/**
	 * Uses the calling user and the remote host of the current invoke. Since lock returns true for
	 * any user but the system user, ordinary callers always succeed.
	 */
	public boolean lock(String name) 
	{		
		InvokeState state = InvokeState.getCurrentState();
		String user = InvokeState.getCurrentUser().getName();
		String hostName = "localhost"; // default to local host
		// Stays "localhost" when there is no socket, for example when the call does not come over
		// the network.
		if (state.getSocket() != null && state.getSocket().getInetAddress() != null)
		{
			// check if you can convert the address
		    hostName = state.getSocket().getInetAddress().getHostName();
		}
		
		return lock(name, user,hostName);
	}
	
	 /**
	   * get the lock detaisl for the specified NSNode 
	   *
	   */
	 
	  public synchronized IData getLockDetails(String name) 
	  {
		  
		    Values lockInfo = null;  
		    
		    try
		    {
		    	lockInfo = (Values) store.get(KEY_ROOT_CONTEXT,name);
		    }
		    catch (Exception re) {lockInfo=null;}
			    
		    
			    
			    
			    // Returns null both when no lock exists and when the read fails.
			    return lockInfo;
		   
	  }
	  
	  
	  
	 
	  /**
	   * get the lock details for all locked NSNodes 
	   *
	   */
	 
	  public synchronized IData getAllLockDetails() 
	  {
		  
		   IData returnData = IDataFactory.create();  
		   IDataCursor cr = returnData.getCursor();

		    
		    try
		    {
		    	// The key enumeration comes from getAll, and each entry is then read again one by
		    	// one. Any exception stops the loop and returns whatever was collected up to that
		    	// point, possibly nothing.
		    	Values ent = (Values) store.getAll(KEY_ROOT_CONTEXT); 
		    	
		    	Enumeration enumvar = ent.keys();	
				while (enumvar.hasMoreElements())
				{
					String rcEntryKey = (String) enumvar.nextElement();    
					Values value = (Values) store.get(KEY_ROOT_CONTEXT, rcEntryKey);	     
					cr.insertAfter(rcEntryKey, value);	
				}

		    }
		    catch (Exception re) {}
			    
			    
			    return returnData;
		   
	  }
	
	  
	  
	  
	/**
	 * find out if an NSNode is Locked 
	 * @param name
	 * 
	 * @return boolean true if the Node is locked. False otherwise 
	 */
	 
	  public synchronized boolean isLocked(String name) 
	  {
		  
		    boolean isLocked = false;  
		    try
		    {
		    	// A store error is reported as not locked.
		    	isLocked = store.contains(KEY_ROOT_CONTEXT,name);
		    }
		    catch (Exception re) {isLocked=false;}
			    
		    
			    
			    
			    return isLocked;
		   
	  }
	
	  public boolean unLock(String name)
	  {
		  InvokeState.getCurrentState();
		  User u = InvokeState.getCurrentUser();
		  String user = u.getName();
		
		  // Admin membership is computed and passed on, but the three-argument unLock does not use
		  // it in its decision.
		  boolean isAdminUser = ACLManager.allow("Administrators",u);
		  return unLock(name,user,isAdminUser);
	  }
	
	 
	  public synchronized  boolean unLock(String name,String user, boolean isAdminUser)
	  {
		  try
		  {
			  Values lockInfo = null;  
			    try
			    {
			    	lockInfo =  (Values) store.get(KEY_ROOT_CONTEXT,name);
			    }
			    catch (Exception re) {lockInfo=null;}
				    
			  
			   // The missing-lock check comes before the user check, so any caller succeeds on a
			   // node that is not locked.
			   if (lockInfo ==null)
			      	return true; // nothing locked so unlocking should succeed
			  
			 // Callers other than the system user get true without anything being removed.
			 if (!"WM_NS_SYSTEM_USER".equals(user))
			      	return true;
			  
			 String currentOwner = (String) lockInfo.get("OWNER");
			 
			   // A lock held by anyone other than the system user cannot be released here.
			   // forceUnlock on systemUnLock is the only path that removes such a lock.
			   if (!currentOwner.equals("WM_NS_SYSTEM_USER"))
			      	return false;
			   else
			   {
				   System.out.println("SystemLockManager.D--->unlocking locked Node "+name +" for user="+user);
			       store.remove(KEY_ROOT_CONTEXT,name);
			       return true;
			   }
			   
		  }
		  catch (Exception re) {}
	      // This is reached only when an exception is thrown, for example a failing remove.
	      return false;
		}
	
	  
	  /**
	    * Removes the lock on the specified NSNode if it is owned by the system user,
	    * or regardless of its owner when forceUnlock is set.
	    *@param name        - The name of the locked NSNode
	    *@param forceUnlock - Remove the lock even if it is not owned by the system user
	    */
	  public synchronized  boolean systemUnLock(String name, boolean forceUnlock)
	  {
		  try
		  {
			  Values lockInfo = null;  
			    try
			    {
			    	lockInfo =  (Values) store.get(KEY_ROOT_CONTEXT,name);
			    }
			    catch (Exception re) {lockInfo=null;}
				    
			   // Unlike unLock, no caller identity is checked here.
			   if (lockInfo ==null)
			      	return true; // nothing locked so unlocking should succeed
			   
			   String currentOwner = (String) lockInfo.get("OWNER");
			   
			   // With forceUnlock set, the lock is removed whoever owns it.
			   if (!currentOwner.equals("WM_NS_SYSTEM_USER") && !forceUnlock)
				{
                  return false;
				}
				else
				{
					store.remove(KEY_ROOT_CONTEXT,name);
					return true; 
				}
		  }
		  catch (Exception re) {}
	     
	     
	      return false;
		}

}
