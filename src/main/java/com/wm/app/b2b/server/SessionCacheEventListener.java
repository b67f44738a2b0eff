/*
 * Relays Ehcache events for session entries to a shared SessionManager, but only while the server
 * is currently clustered. Expiry and removal delete the context whose ID is the element key, while
 * put and update pass a Values entry to entryUpdated. The manager is created once when the class
 * loads; if creation fails, the error is logged and the field stays null. Eviction, removeAll and
 * dispose do nothing.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class SessionCacheEventListener implements CacheEventListener {

    private static SessionManager ssnMgr;
    
    
    static{
		try {
			// Created once per class load and shared by every listener instance.
			ssnMgr = SessionManager.create();
		} catch (Exception e) {
		     JournalLogger.logCritical(9998,
		    		 25, e.getMessage());
		     AuditLogManager.errorLog(e);
		}    	
    }
	    
	public void dispose() {
	}

	public void notifyElementEvicted(Ehcache arg0, Element arg1) {
	}

	public void notifyElementExpired(Ehcache arg0, Element arg1) {
		String ssnid = null;
		if (arg1 != null) {
			ssnid = (String) arg1.getKey();
		    // Outside a cluster the event is ignored and no context is deleted.
		    if (ClusterManager.isCurrentlyClustered())
		       	ssnMgr.deleteContext(ssnid);
		}		
	}

	public void notifyElementPut(Ehcache arg0, Element arg1) throws CacheException {
	     // Null elements and values that are not Values are skipped.
	     if ((arg1 != null) && (arg1.getValue() instanceof Values)){	
	          Values ssnVals= (Values) arg1.getValue();
	     	  if (ClusterManager.isCurrentlyClustered())
	     		  ssnMgr.entryUpdated(ssnVals);
	     }	    
	}

	@Override
	public void notifyElementRemoved(Ehcache arg0, Element arg1) throws CacheException {
		String ssnid = null;
		if (arg1 != null) {
			ssnid = (String) arg1.getKey();
		    if (ClusterManager.isCurrentlyClustered())
		       	ssnMgr.deleteContext(ssnid);
		}
	}

	public void notifyElementUpdated(Ehcache arg0, Element arg1) throws CacheException {
	    if ((arg1 != null) && (arg1.getValue() instanceof Values)){	
	          Values ssnVals= (Values) arg1.getValue();
	     	  if (ClusterManager.isCurrentlyClustered())
	     		  ssnMgr.entryUpdated(ssnVals);
	    }
	}

	public void notifyRemoveAll(Ehcache arg0) {
	}

	@Override
	public SessionCacheEventListener clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

}
