package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.util.ResourceBundle;

public class SyncStateManager {
	
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	public final static String KEY_ROOT_CONTEXT = "WMSERVER_SYNC_STATE";
	private static SyncStateManager current = null;
	
	/*
	 * uses WMSERVER_SYNC_STATE - must be a persistent cache
	 * caches nsname string as key
	 */
	
	
	private SyncStateManager() {
	}
	
	static public synchronized SyncStateManager current() {
		if (current == null)
			current = new SyncStateManager();
		return current;
	}
	
	/*
	 * Given a unique name return the persisted sync state,
	 * or null if the node is not a publishable record
	 */
	public SyncState getSyncState(NSName nsname) {
		// Only publishable records get a state; other or missing nodes return null, which callers
		// must check.
		NSNode node = Namespace.current().getNode(nsname);
		if (node != null && node instanceof NSRecord && ((NSRecord)node).isPublishable()) {
			// A new SyncState is built on every call, reading the persisted entry again or
			// creating it with defaults.
			SyncState syncState = new SyncState(nsname);
			return syncState;
		}
		
		return null;
	}
	
	/*
	 * Copies the information specifying the sync state for a publishable
	 * from the src object to destination object
	 * post: saves state
	 */
	static public void copy(SyncState src, SyncState dst) {
		dst._status = src._status;
		dst._stateSrc = src._stateSrc;
		dst.save();
	}

}
