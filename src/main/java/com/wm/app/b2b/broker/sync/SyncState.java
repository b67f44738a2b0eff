package com.wm.app.b2b.broker.sync;

import com.wm.app.b2b.broker.TypeSynchronizer;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.KVStoreFactory;

import java.util.ResourceBundle;

public class SyncState {
	
	private static final boolean debug = TypeSynchronizer.verbose();

	/**
	 * Default lock retry count, replaced at class load by the system property when it parses as an
	 * int; a value that fails to parse leaves 5 in place.
	 */
	private static int numLockRetries = 5;
	
	static {
		// If the property is not set or cannot be parsed as an int,
		// the hardcoded default above is kept.
		String retries = System.getProperty("watt.server.BrokerDocSync.LockRetries");
		if (retries != null) {
			try {
				numLockRetries = Integer.parseInt(retries);
			} catch (Exception ex) {
			}
		}
	}
    
	private static final String BUNDLE_NAME = "com.wm.app.b2b.broker.sync.resources.SyncBundle";
	private static final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);
	
	// "magic" state
	int _status = 5;
	/**
	 * Status 5 and source 6 are the values a state starts with when nothing is persisted;
	 * setStateSource treats source 6 as "no source yet".
	 */
	int _stateSrc = 6;
	
	private IKVStore store;

	private String KEY_SYNC_STATUS="key_sync_status";	// sync status key
	private String KEY_SYNC_SOURCE="key_sync_source";	// source of sync state key
	private NSName _nsname ;				// this publishable


	/*
	 * This is an in memory representation of the sync 
	 * state of a particular publishable
	 * "changes" effect both a "local" save and a
	 * persistent save. Changes go thru the public 
	 * methods of the API
	 * The @status@ field tracks the nature of the last change
	 * to the Document type
	 * The @src@ field tracks who (the broker or is) made the last change
	 * 
	 */
	SyncState(NSName key){
		
		// Each SyncState opens its own store from the factory; state is shared between instances
		// only through the persisted entry.
		this.store=KVStoreFactory.create();
		
		_nsname = key;
		Values values = null;
		try {
			// A publishable with no persisted entry gets the defaults written at once, so later
			// contains() checks find it.
			if(!this.store.contains(SyncStateManager.KEY_ROOT_CONTEXT, _nsname.toString())) {
				save();
				return;
			}
			values = this.store.get(SyncStateManager.KEY_ROOT_CONTEXT, _nsname.toString());
			
			int status = values.getInt(KEY_SYNC_STATUS);
			// A stored -1 is ignored and the default kept, so a missing field in the persisted
			// values does not overwrite the start state.
			if(status != -1)
				_status = status;
			
			int src = values.getInt(KEY_SYNC_SOURCE);
			if(src != -1 )
				_stateSrc = src;
			
		}catch (Exception rex) {
			JournalLogger.logError(1, 97, rex.toString());
		}
    }
		
	/*
     * Saves Sync Status 
     */
	void save(){
		
		if(debug) {
			System.out.println("  SyncState.save");
		}
		

		Values values = new Values();
		values.put(KEY_SYNC_STATUS, _status);
		values.put(KEY_SYNC_SOURCE, _stateSrc);
		
		String nameStr = _nsname.toString();
		

		try {
			// The old entry is removed before put, so the stored values are replaced rather than
			// merged.
			if(this.store.contains(SyncStateManager.KEY_ROOT_CONTEXT,nameStr)) {
				store.remove(SyncStateManager.KEY_ROOT_CONTEXT,nameStr);
		    }
			this.store.put(SyncStateManager.KEY_ROOT_CONTEXT,nameStr,values);
		}
		catch (Exception rex) {
			JournalLogger.logError(1, 97, rex.toString());
		}
		
	}

    public void destroy(){
    	   	
		if(debug) {
			System.out.println("  SyncState.destroy");
		}
		boolean ret = false;
		String nameStr = _nsname.toString();

		try {
			this.store.remove(SyncStateManager.KEY_ROOT_CONTEXT,nameStr);
			// The entry is checked again after removal so a remove that did not take effect is
			// logged with the type name.
			if(this.store.contains(SyncStateManager.KEY_ROOT_CONTEXT,nameStr)) {
				JournalLogger.logError(1, 97, bundle.getString("13")+ " " + _nsname);
			}
		}
		catch (Exception rex) {
			JournalLogger.logError(1, 97, rex.toString());
		}
    }

    public int getStatus() {
		return _status;
	}

    public int getSource() {
		return _stateSrc;
	}

	public void reset() {
		if(debug) {
			System.out.println("  EventDescription.reset");
		}
		// consider this to be a new publishable 
		_status = 2;
		_stateSrc = 6;
		save();
	}

	public void setDeletedOnBroker() {
		if(debug) {
			System.out.println("  EventDescription.setUpdatedOnBroker");
		}
		_status = 4;
		_stateSrc = 8; 
		save();
	}

	public void setUpdatedOnBroker() {
		if(debug) {
			System.out.println("  EventDescription.setUpdatedOnBroker");
		}
		setStateSource(8);
		save();
	}

	public void setUpdatedOnIS() {
		if(debug) {
			System.out.println("  EventDescription.setUpdatedOnIS");
		}
		// A type still at status 5 ignores IS updates and keeps its state, leaving save()
		// uncalled.
		if (_status == 5)
			return;
		// introduce a potential case of mixed origins
		// dont reset to init state since source may have come from broker
		// and is now coming from IS
		setStateSource(7);
		save();
	}

	public void setCreatedOnIS() {
		if(debug) {
			System.out.println("  EventDescription.setCreatedOnIS");
		}
		_status = 5 ;
		_stateSrc = 7;
		save();
	}

	/*
	 * Move the type syncstate from an initial state
	 * to a resulting state.
	 * 
	 * */
	private void setStateSource(int stateSrc) {
		if(debug) {
			System.out.println("  EventDescription.setStateSource newSrc: "+stateSrc);
		}
		if(debug) {
			System.out.println("  EventDescription.setStateSource prevSrc: "+_stateSrc);
		}
		switch(_stateSrc) {
		case 6:
			if(debug) {
				System.out.println("  EventDescription.setStateSource case src NA");
			}
			_stateSrc = stateSrc ;
			_status = 3 ;
			break;
		default:
			break;
		}
		if(debug) {
			System.out.println("  EventDescription.setStateSource case default");
		}
		// differing sources mark the state as mixed
		if(_stateSrc!= stateSrc)
			_stateSrc = 9;
		if(debug) {
			System.out.println("  EventDescription.setStateSource stateSrc: "+_stateSrc+" status: "+_status);
		}
	}
}
