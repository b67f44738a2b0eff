package com.talrero.lwq;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the queue stores. A store of guaranteed messages lives in a folder named after it under
 * the folder given by the system property com.talrero.lwq.dir (default: lwq in the server's
 * datastore folder).
 */
public class QueueStoreFactory {

    public static final String DIR_PROPERTY = "com.talrero.lwq.dir";

    private static final QueueStoreFactory _instance = new QueueStoreFactory();

    private final Map<String, QueueStore> _stores = new HashMap<String, QueueStore>();

    private QueueStoreFactory() {
    }

    public static QueueStoreFactory getInstance() {
        return _instance;
    }

    public synchronized QueueStore getQueueStore(String id, Message.StorageType storageType) throws LwqException {
        QueueStore store = _stores.get(id);
        if (store == null) {
            String base = System.getProperty(DIR_PROPERTY);
            File dir = new File(base != null ? new File(base) : new File(Server.getResources().getDatastoreDir(), "lwq"), id);
            if (storageType == Message.StorageType.Guaranteed && !dir.isDirectory() && !dir.mkdirs()) {
                throw new LwqException("cannot create queue store folder " + dir);
            }
            store = new QueueStore(id, dir, storageType);
            _stores.put(id, store);
        }
        return store;
    }

    /** The open store with this id, or null. */
    public synchronized QueueStore findQueueStore(String id) {
        return _stores.get(id);
    }

    synchronized void closed(QueueStore store) {
        _stores.remove(store.getId());
    }
}
