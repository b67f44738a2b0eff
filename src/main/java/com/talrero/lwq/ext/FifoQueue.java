/*
 * Keeps two lists: _messages, waiting in delivery order, and _pending, taken but not yet
 * acknowledged. remove moves messages from the head of _messages to the tail of _pending and
 * counts each delivery. acknowledge drops _pending, while recover and close put those messages
 * back at the head in their original order. When the set of held messages changes, save writes the
 * guaranteed ones of both lists, pending first, to a temporary file that replaces the queue file.
 * All of this is synchronized on the queue, whose monitor also wakes threads waiting in remove.
 */
package com.talrero.lwq.ext;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.impl.MessageImpl;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A first-in first-out queue with explicit acknowledgement. Guaranteed messages are written to
 * the queue's file whenever the committed content changes, and read back when the queue is
 * opened again.
 */
public class FifoQueue implements ExplicitAckQueue {

    private final String _id;
    private final File _file;
    private final LinkedList<MessageImpl> _messages = new LinkedList<MessageImpl>();
    private final LinkedList<MessageImpl> _pending = new LinkedList<MessageImpl>();
    /**
     * Caps waiting plus pending messages; Long.MAX_VALUE stands for no limit.
     */
    private long _maxSize = Long.MAX_VALUE;
    /**
     * While set, available() reports no messages without dropping any.
     */
    private boolean _suspended;
    private boolean _closed;

    public FifoQueue(String id, File file) throws LwqException {
        _id = id;
        _file = file;
        // Messages that were pending when last saved come back as ordinary waiting messages at the
        // head, since save writes them first.
        load();
    }

    public String getQueueId() {
        return _id;
    }

    public Message createMessage() {
        return new MessageImpl();
    }

    public void insert(Message msg) throws LwqException {
        // Defaults: guaranteed storage, priority 4, no expiry.
        insert(new Message[] { msg }, Message.StorageType.Guaranteed, 4, 0);
    }

    public void insert(Message[] msgs) throws LwqException {
        insert(msgs, Message.StorageType.Guaranteed, 4, 0);
    }

    public void insert(Message msg, Message.StorageType type, int priority, long timeToLive) throws LwqException {
        insert(new Message[] { msg }, type, priority, timeToLive);
    }

    public synchronized void insert(Message[] msgs, Message.StorageType type, int priority, long timeToLive) throws LwqException {
        check();
        // The whole batch is refused when it would pass the cap, with pending messages counted
        // too; e.g. cap 10 with 8 held rejects a batch of 3.
        if (_messages.size() + _pending.size() + msgs.length > _maxSize) {
            throw new LwqException("queue " + _id + " is full (" + _maxSize + " messages)");
        }
        for (Message m : msgs) {
            if (!(m instanceof MessageImpl)) {
                throw new LwqException("not a message of this store: " + m);
            }
            MessageImpl mi = (MessageImpl) m;
            // Storage type, priority and expiry are set at insert, so a time to live counts from
            // this moment.
            mi.setDelivery(type, priority, timeToLive);
            _messages.addLast(mi);
        }
        save();
        // Wakes every thread waiting in remove so it can re-test for messages.
        notifyAll();
    }

    public Message remove(long timeout) throws InterruptedException, LwqException {
        Message[] m = remove(1, timeout);
        // An empty batch becomes null.
        return m.length == 0 ? null : m[0];
    }

    public synchronized Message[] remove(int count, long timeout) throws InterruptedException, LwqException {
        check();
        // With a timeout of 0 or less the wait loop is skipped and only what is available now is
        // taken.
        long deadline = System.currentTimeMillis() + timeout;
        while (available() == 0 && timeout > 0) {
            // wait can return early on a notify or spuriously, so the time left is recomputed each
            // round.
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                break;
            }
            wait(left);
            // The queue may have been closed or deleted while waiting; check turns that into an
            // LwqException.
            check();
        }
        List<Message> out = new ArrayList<Message>();
        while (out.size() < count && available() > 0) {
            MessageImpl m = _messages.removeFirst();
            // The count goes up on every take, including after recover; e.g. a message recovered
            // twice reaches 3 on its third take.
            m.setDeliveryCount(m.getDeliveryCount() + 1);
            // Taken messages stay here until acknowledge or recover and still count toward the
            // size limit.
            _pending.addLast(m);
            out.add(m);
        }
        return out.toArray(new Message[out.size()]);
    }

    public synchronized Message peek() throws LwqException {
        check();
        // available() drops expired messages first and returns 0 while suspended, so peek returns
        // neither an expired head nor one hidden by suspension.
        return available() == 0 ? null : _messages.getFirst();
    }

    /** Drops expired messages and tells how many can be taken now. */
    private int available() {
        if (_suspended) {
            return 0;
        }
        long now = System.currentTimeMillis();
        // Expiry is checked only when the queue is looked at, and only waiting messages expire;
        // pending ones are never dropped.
        boolean dropped = _messages.removeIf(m -> m.isExpired(now));
        if (dropped) {
            try {
                save();
            } catch (LwqException e) {
                // written again with the next change
            }
        }
        return _messages.size();
    }

    public synchronized void acknowledge() throws LwqException {
        check();
        // Saving only when something was pending avoids a write when nothing changed.
        if (!_pending.isEmpty()) {
            _pending.clear();
            save();
        }
    }

    public synchronized void recover() throws LwqException {
        check();
        while (!_pending.isEmpty()) {
            // Taking from the tail of _pending and adding at the head of _messages keeps the
            // original order; e.g. pending [a, b] with waiting [c] gives [a, b, c].
            _messages.addFirst(_pending.removeLast());
        }
        // No save is needed because the file already lists pending messages first, in this same
        // order.
        notifyAll();
    }

    public synchronized void clear() throws LwqException {
        check();
        _messages.clear();
        _pending.clear();
        save();
    }

    public synchronized long getNumberOfMessages() {
        return _messages.size() + _pending.size();
    }

    public synchronized void setMaximumSize(long size) throws LwqException {
        // Any negative size means unlimited. A cap below the current count removes nothing; it
        // only blocks further inserts.
        _maxSize = size < 0 ? Long.MAX_VALUE : size;
    }

    /** While suspended no message can be taken. */
    public synchronized void setSuspended(boolean suspended) {
        _suspended = suspended;
        // Wakes waiting removers so a resume lets them take messages at once; while suspended they
        // keep waiting until their timeout.
        notifyAll();
    }

    /** Closes the queue; messages taken but not acknowledged stay in it. */
    public synchronized void close() {
        if (!_closed) {
            // Same reordering as recover, so after reopening, unacknowledged messages are
            // delivered first.
            while (!_pending.isEmpty()) {
                _messages.addFirst(_pending.removeLast());
            }
            try {
                save();
            } catch (LwqException e) {
                // the file keeps the last state written
            }
            _closed = true;
            notifyAll();
        }
    }

    public synchronized boolean isClosed() {
        return _closed;
    }

    /** Deletes the queue's file. */
    public synchronized void delete() {
        // Marked closed first, so removers woken below fail in check instead of taking anything.
        _closed = true;
        _messages.clear();
        _pending.clear();
        if (_file != null) {
            _file.delete();
        }
        notifyAll();
    }

    private void check() throws LwqException {
        if (_closed) {
            throw new LwqException("queue " + _id + " is closed");
        }
    }

    @SuppressWarnings("unchecked")
    private void load() throws LwqException {
        // No file (volatile store) or no file yet leaves the queue empty.
        if (_file == null || !_file.exists()) {
            return;
        }
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(_file))) {
            // The file holds one serialized list, which keeps each message's delivery count,
            // storage type, priority and expiration.
            _messages.addAll((List<MessageImpl>) in.readObject());
        } catch (IOException | ClassNotFoundException e) {
            throw new LwqException("cannot read queue " + _id + " from " + _file, e);
        }
    }

    private void save() throws LwqException {
        if (_file == null) {
            return;
        }
        // Pending first, then waiting, so the file order equals the delivery order after a
        // recover; volatile messages are left out.
        List<MessageImpl> keep = new ArrayList<MessageImpl>();
        for (MessageImpl m : _pending) {
            if (m.getStorageType() == Message.StorageType.Guaranteed) {
                keep.add(m);
            }
        }
        for (MessageImpl m : _messages) {
            if (m.getStorageType() == Message.StorageType.Guaranteed) {
                keep.add(m);
            }
        }
        // Writing to a .tmp file first means a failed write leaves the previous queue file whole.
        File tmp = new File(_file.getPath() + ".tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(new ArrayList<MessageImpl>(keep));
        } catch (IOException e) {
            throw new LwqException("cannot write queue " + _id + " to " + _file, e);
        }
        // renameTo may refuse to replace an existing file on some platforms, so the old file is
        // deleted and the rename tried again.
        if (!tmp.renameTo(_file)) {
            _file.delete();
            if (!tmp.renameTo(_file)) {
                throw new LwqException("cannot write queue " + _id + " to " + _file);
            }
        }
    }
}
