/*
 * Stores a batch of resubmission records through PersistenceManager, giving each a fresh random
 * UUID as its key and a sequence number of 1. Storing failures come back as ResubmitException, and
 * a null or empty batch stores nothing.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.dispatcher.PersistenceManager;

import java.util.UUID;

/**
 * Hands resubmission data to the resubmit store, from which ResubmitDataListener runs each
 * service again.
 */
public class Resubmission {

    public void setServiceResubmitData(ResubmitData[] data) throws ResubmitException {
        if (data == null || data.length == 0) {
            return;
        }
        String[] ids = new String[data.length];
        long[] seqs = new long[data.length];
        for (int i = 0; i < data.length; i++) {
            ids[i] = UUID.randomUUID().toString();
            seqs[i] = 1L;
        }
        try {
            PersistenceManager.persistResubmitData(ids, seqs, data);
        } catch (Exception e) {
            throw new ResubmitException(e);
        }
    }
}
