/*
 * Keeps a named set of queues, caching open FifoQueue instances by name in _open. In a guaranteed
 * store each queue maps to the file name plus .lwq in the store folder. In a volatile store file()
 * gives null, so a queue exists only while its entry is in _open. Every public method is
 * synchronized and first rejects use after close. close closes each open queue and unregisters the
 * store from QueueStoreFactory.
 */
package com.talrero.lwq;

import com.talrero.lwq.ext.FifoQueue;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * A named set of queues kept in one folder, one file a queue.
 */
public class QueueStore {

    private static final String SUFFIX = ".lwq";

    private final String _id;
    private final File _dir;
    private final Message.StorageType _storageType;
    private final Map<String, FifoQueue> _open = new HashMap<String, FifoQueue>();
    private boolean _closed;

    QueueStore(String id, File dir, Message.StorageType storageType) {
        _id = id;
        _dir = dir;
        _storageType = storageType;
    }

    public String getId() {
        return _id;
    }

    private File file(String name) {
        // With no file, FifoQueue neither loads nor saves, so a volatile queue lives only in
        // memory.
        return _storageType == Message.StorageType.Guaranteed ? new File(_dir, name + SUFFIX) : null;
    }

    public synchronized boolean queueExists(String name) throws LwqException {
        check();
        File f = file(name);
        // A queue exists if it is in _open or, for a guaranteed store, if its file is on disk,
        // which is how queues survive a new store instance.
        return _open.containsKey(name) || (f != null && f.exists());
    }

    /** Creates an empty queue of the given kind (FifoQueue). */
    public synchronized void createQueue(String name, Class queueType) throws LwqException {
        check();
        // A null type is accepted. Any other type must implement ExplicitAckQueue, and a FifoQueue
        // is made in every case.
        if (queueType != null && !ExplicitAckQueue.class.isAssignableFrom(queueType)) {
            throw new LwqException("not a queue type: " + queueType.getName());
        }
        if (queueExists(name)) {
            throw new LwqException("queue " + name + " already exists in store " + _id);
        }
        FifoQueue q = new FifoQueue(name, file(name));
        // clear saves at once, so a guaranteed queue's file exists before any message arrives and
        // queueExists finds it later.
        q.clear();
        _open.put(name, q);
    }

    public synchronized ExplicitAckQueue openExplicitAckQueue(String name) throws LwqException {
        return open(name);
    }

    synchronized FifoQueue open(String name) throws LwqException {
        check();
        FifoQueue q = _open.get(name);
        // A closed queue still in _open is replaced by a new one reloaded from its file. In a
        // volatile store the replacement starts empty.
        if (q == null || q.isClosed()) {
            if (!queueExists(name)) {
                throw new LwqException("queue " + name + " does not exist in store " + _id);
            }
            q = new FifoQueue(name, file(name));
            _open.put(name, q);
        }
        return q;
    }

    public synchronized void destroyQueue(String name) throws LwqException {
        check();
        if (!queueExists(name)) {
            throw new LwqException("queue " + name + " does not exist in store " + _id);
        }
        // A queue that is not open here is opened just so delete can remove its file.
        FifoQueue q = _open.remove(name);
        if (q == null) {
            q = new FifoQueue(name, file(name));
        }
        q.delete();
    }

    public synchronized void close() throws LwqException {
        for (FifoQueue q : _open.values()) {
            q.close();
        }
        _open.clear();
        _closed = true;
        // Unregistering lets a later getQueueStore with the same id build a new store instead of
        // returning this closed one.
        QueueStoreFactory.getInstance().closed(this);
    }

    private void check() throws LwqException {
        if (_closed) {
            throw new LwqException("queue store " + _id + " is closed");
        }
    }
}
