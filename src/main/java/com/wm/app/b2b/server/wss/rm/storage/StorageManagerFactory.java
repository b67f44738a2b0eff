package com.wm.app.b2b.server.wss.rm.storage;

import com.wm.app.b2b.server.wss.rm.storage.db.PersistentStorageManager;
import com.wm.lang.websvc.ReliableMessagingConfiguration;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.sandesha2.SandeshaException;
import org.apache.sandesha2.storage.StorageManager;
import org.apache.sandesha2.storage.inmemory.InMemoryStorageManager;

/**
 * Factory class used for storage manager creation based on the storage type
 * specified in the configuration (Reliable Messaging configuration)
 * 
 *
 */
public class StorageManagerFactory {
	/**
	 * Returns a new manager on every call. It returns null for any storage type other than the two
	 * handled. The method is synchronized, so creations are serialized.
	 */
	public static synchronized StorageManager getInstance(ReliableMessagingConfiguration.STORAGE_TYPE storageType,
            ConfigurationContext context,boolean isServer) throws SandeshaException {
		StorageManager storageManager = null;
        switch (storageType) {
            case NONPERSISTENT:
            	storageManager =  new InMemoryStorageManager(context);
            	break;
            case DATABASE:
            	//creation of storage manager for each configContext 
            	storageManager  = new PersistentStorageManager(context, isServer);
            	break;
            default:
            	break;
        }
        return storageManager;
	}
}
