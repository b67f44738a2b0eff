/*
 * Pairs one Dataset with its configuration entry and counts how many callers are using it against
 * a fixed limit. The throttle manager calls addUser on checkout and loseUser on return, and uses
 * isAvailable to pick a wrapper with room. Each wrapper gets an id made of the dataset name, a dot
 * and a generated UUID.
 */
package com.wm.app.b2b.server.cache.config.tcstore;

import com.terracottatech.store.Dataset;
import com.terracottatech.store.manager.DatasetManagerConfiguration;
import com.wm.util.text.UUID;

import java.util.concurrent.atomic.AtomicInteger;

public class DatasetWrapper<T extends Comparable<T>> {
    private Dataset<T> theDs;
    private DatasetManagerConfiguration.DatasetInfo<T> theDsInfo;
    private String dsName;
    private String dsId;
    private int maxUsers;
    /**
     * Changed only inside synchronized methods, so the availability check and the change in
     * addUser and loseUser act as one step.
     */
    private volatile AtomicInteger currentUsers;
    private static final String ID_FORMAT_PATTERN = "%s.%s";

    public DatasetWrapper(Dataset<T> inDs, DatasetManagerConfiguration.DatasetInfo<T> inDsInfo, String inDsName, int inMaxUsers) {
        dsName = inDsName;
        theDs = inDs;
        theDsInfo = inDsInfo;
        maxUsers = inMaxUsers;
        currentUsers = new AtomicInteger(0);
        dsId = newId(inDsName);
    }

    private String newId(String inDsName) {
        return String.format(ID_FORMAT_PATTERN, inDsName, UUID.generate());
    }

    public String getId() {
        return dsId;
    }
    
    public String getDatasetName() {
        return dsName;
    }

    public Dataset<T> getDataset() {
        return theDs;
    }

    public DatasetManagerConfiguration.DatasetInfo<T> getDatasetInfo() {
        return theDsInfo;
    }

    public int getCurrentCount() {
        return currentUsers.get();
    }

    public int getCountLimit() {
        return maxUsers;
    }

    /**
     * Increments only when a slot is free and returns the slots left; with limit 3 and 2 users the
     * count becomes 3 and 0 is returned.
     */
    public synchronized int addUser() {
        int current = 0;
        if (isAvailable()) {
            current = currentUsers.incrementAndGet();
        }
        return maxUsers - current;
    }

    /**
     * Never drops below zero; with limit 3 and 1 user the count becomes 0 and 3 is returned, and a
     * further call leaves it at 0.
     */
    public synchronized int loseUser() {
        int current = currentUsers.get();
        if (current > 0) {
            current = currentUsers.decrementAndGet();
        }
        return maxUsers - current;
    }

    /**
     * A limit of zero or less makes the wrapper never available.
     */
    public synchronized boolean isAvailable() {
        return currentUsers.get() < maxUsers;
    }

    /**
     * Closes the underlying dataset but leaves the user count as it is.
     */
    public void close() {
        if (theDs != null) {
            theDs.close();
        }
    }
}
