package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.app.b2b.server.jca.SCCLogManager;
import com.wm.app.b2b.server.jca.transactions.DefaultXidFactory;
import com.wm.app.b2b.server.jca.transactions.ResourceResolutionException;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.WmXid;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XATransactionRecord;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * This class is responsible of managing Transaction Recovery.
 * recovery thread does the actual commit or rollback with the resources 
 * and end or erase the transaction  
 */
public class RecoveryManager {

    private static final boolean _debug = false;


    public static final int OK = 0;

    public static final int RETRY = 1;

    public static final int DONT_RETRY = 2;

    static final String BUNDLE_NAME = "com.wm.app.b2b.server.jca.transactions.resources.TranBundle";

    static ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME);

    static final String LOGBUNDLE_NAME = "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";

    static ResourceBundle logbundle = ResourceBundle.getBundle(LOGBUNDLE_NAME);


    static DefaultXidFactory defaultXidFactory;

    private static long _abandonTimeOut = 5 * 60 * 1000; // default 5 minutes
    // in milliseconds
    private static long _sleepInterval = 30 * 1000; // default 30 seconds in
    // milliseconds

    private static HashMap _currentRunningThreads = new HashMap(11);
    // Number of callers holding or waiting on the latch of each Xid, guarded by _currentRunningThreads.
    private static HashMap _xidLockCounts = new HashMap(11);
    private static RecoveryManager _instance;

    private XARecoveryStore _xaRecoveryStore;
    private JournalLogManager _logManager;
    private JournalLogProducer _logProducer;
    private XATransactionRecord[] _uncompletedTransactions;


    /**
     * Method to return RecoveryManager singleton.
     *
     * @return RecoveryManager
     */
    public static RecoveryManager getInstance() {
        // The lazy creation is not synchronized, so the first call must come from a single thread,
        // or two instances could be created.
        if (_instance == null) {
            _instance = new RecoveryManager();
        }
        return _instance;
    }


    private RecoveryManager() {
        _logManager = new SCCLogManager();
        _logProducer = _logManager.createProducer();
        try {
            // If the store cannot be obtained, the failure is logged and _xaRecoveryStore stays
            // null, so later calls that use the store will fail.
            _xaRecoveryStore = XARecoveryStore.getInstance();
        } catch (XARecoveryException xae) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 114, 0, "",
                    new Object[]{xae});

        }
    }


    /**
     * This method gets all the uncompleted transactions from 
     * RecoveryStore 
     */
    public void init() {
        try {
            // Only records in the "ACTIVE" store are loaded. On failure, _uncompletedTransactions
            // stays null and start() does nothing.
            _uncompletedTransactions = _xaRecoveryStore.getCurrentTransactionRecords("ACTIVE");
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 55, 0, "",
                    new Object[]{e});

        }
    }


    /**
     * Starts a recovery thread for each uncompleted transaction, which
     * depending on the status retrieved commits or rolls back the 
     * transaction and ends or erases it.
     *
     */
    public void start() {
        if (_uncompletedTransactions != null &&
                _uncompletedTransactions.length > 0) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 56, 0, "",
                    new Object[]{String.valueOf(_uncompletedTransactions.length)});

            // Each record gets its own thread, so the records are recovered in parallel, not one
            // after another.
            for (int i = 0; i < _uncompletedTransactions.length; i++) {
                recoverTransaction(_uncompletedTransactions[i]);
            }
        }
    }


    /**
     * This method creates a new recover thread for the passed transaction record
     * and puts a latched semaphore in the _currentRunningThreads HashMap 
     * with key as Xid
     * @param record
     */
    public void recoverTransaction(XATransactionRecord record) {
        XARecoveryThread rt = new XARecoveryThread(record);
        LatchedSemaphore threadLock;
        // The latch is registered under the Xid before the thread starts. lockXid and the admin
        // methods then find this same instance rather than creating a second one. If a latch
        // already exists for this Xid, it is reused.
        synchronized (_currentRunningThreads) {
            threadLock = (LatchedSemaphore) _currentRunningThreads.get(record.getXid());
            if (threadLock == null) {
                threadLock = new LatchedSemaphore(true);
                _currentRunningThreads.put(record.getXid(), threadLock);
            }
        }// end sync currentRunningThreads

        // The recovery thread itself takes the latch in run(), so start() returns without waiting
        // for the recovery to finish.
        rt.start();
    }


    /**
     * Method that tries to forget all unique resources for the specified XID.
     * The forget occurs for every resource that still reports the XID.
     *
     * @param xid        String globaltransaction identifier
     * @param uniqueResource HashMap of resource name to XAResource to be forgotten
     */
    private boolean forgetTransaction(String xid, HashMap uniqueResource, String type) {
        boolean success = false;
        LatchedSemaphore threadLock = lockXid(xid);
        try {
            if (uniqueResource != null) {
                Set keySet = uniqueResource.keySet();
                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    String resourceName = (String) it.next();
                    XAResource resource = (XAResource) uniqueResource.get(resourceName);
                    if (resource != null) {
                        try {
                            // A fresh recover scan is made for each resource, so a resource that
                            // no longer reports the Xid is skipped rather than told to forget an
                            // unknown branch.
                            Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);
                            Xid matchingXid = findMatchingXid(xid, xids, resourceName);
                            if (matchingXid != null) {
                                // The resource status is written to the store around the forget
                                // call, so a crash between the two writes leaves the earlier
                                // status on record.
                                storeStatusInStore(false, xid, resourceName, 19,
                                                type);
                                resource.forget(matchingXid);
                                storeStatusInStore(false, xid, resourceName, 18,
                                                type);
                                success = true;
                                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                        121, 69, 4, "",
                                        new Object[]{xid, resourceName});
                            }
                        } catch (Exception e) {
                            success = false;
                        }
                    }
                }
            }
        } catch (Throwable thr) {
            success = false;
        } finally {
            unlockXid(threadLock, xid);
        }
        return success;
    } // end of forget


    /**
     * Method that erases the receord from the resovery store
     *
     * @param record TransactionRecord associated with the XID
     */
    protected boolean eraseRecord(XATransactionRecord record, String type) {
        boolean success = false;

        try {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 58, 4, "",
                    new Object[]{record.getXid()});// start erasing
            // The erase works on the store of the given type. A failure is logged and reported as
            // false, and the record stays in the store.
            _xaRecoveryStore.eraseTX(record.getXid(), type);
            success = true;
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 68, 4, "",
                    new Object[]{record.getXid(), e.toString()});// failed to
            // erase
            // recovery

            success = false;
        }
        return success;
    }


    /**
     * Method after all commit or rollback successfully moves the XID information
     * to completed transactions
     *
     * @param record TransactionRecord representing the XID
     */
    public void endTransaction(XATransactionRecord record) {
        try {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 59, 4, "",
                    new Object[]{record.getXid()});// start ending
            // The in-memory global status is moved to 11 before storeEndTX. Any failure here is
            // swallowed, so the run loop still treats the transaction as finished.
            record.setGlobalTXStatus(11);
            _xaRecoveryStore.storeEndTX(record.getXid(), "ACTIVE");
        } catch (Exception e) {
        }
    }


    /**
     * Method to rollback the transaction recorded by record
     *
     * @param record TransactionRecord
     * @param resourceMap HashMap of resource maps as returned by getXAResourceObjects
     * @return OK for no problem during rollback, otherwise RETRY or DONT_RETRY
     */
    public int rollbackTransaction(XATransactionRecord record, HashMap resourceMap) {
        boolean anyError = false;
        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                121, 60, 4, "",
                new Object[]{record.getXid()});// start roll back
        // recovery
        int returnStatus = RETRY;
        StringBuffer errorReasons = new StringBuffer();

        if (resourceMap != null && resourceMap.size() > 0) {
            // "all" includes duplicates, so a resource that shares a manager with another is
            // visited too, and its errors are filtered below.
            HashMap uniqueResource = (HashMap) resourceMap.get("all");
            HashMap duplicateResource = (HashMap) resourceMap.get("duplicate");
            HashMap errorResource = (HashMap) resourceMap.get("error");
            // Any resource that failed to resolve makes the whole rollback wait for a later pass,
            // before any resource is touched. The reasons collected here are not stored on the
            // record, because the method returns before setResolutionError.
            if (errorResource != null) {
                Set keySet = errorResource.keySet();
                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    String resourceName = (String) it.next();
                    Throwable resourceError = (Throwable) errorResource.get(resourceName);
                    if (resourceError != null) {
                        errorReasons.append(resourceName + ":" + resourceError.toString());
                    }
                }
                return RETRY;// should be retry
            }// if error
            if (uniqueResource != null) {
                Set keySet = uniqueResource.keySet();
                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    String resourceName = (String) it.next();
                    XAResource resource = (XAResource) uniqueResource.get(resourceName);
                    try {
                        // A resource already marked 16 on an earlier attempt is skipped, so
                        // rolling back again after a retry does not ask the resource for a branch
                        // it no longer holds.
                        if (16 == record.getResourceTXStatus(resourceName)) {
                            continue;// this resource is already rolled
                            // back on prev try
                        }

                        Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);
                        Xid matchingXid = findMatchingXid(record.getXid(), xids, resourceName);
                        if (matchingXid != null) {
                            record.setResourceTXStatus(resourceName, 6);
                            resource.rollback(matchingXid);
                            record.setResourceTXStatus(resourceName, 16);
                            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                    121, 61, 4, "",
                                    new Object[]{resourceName, record.getXid()});

                        } else if (duplicateResource != null && duplicateResource.containsKey(resourceName)) {
                            /*
                             * we got here only because we are in heuristic
                             * state we could have prepared but for some reason
                             * we returned from rollback method without getting
                             * XAException and before it could be set as
                             * heuristic, if it is a duplicate we assume we will
                             * get the xid done with the actual one and then we
                             * don't care about this one. If it is not a
                             * duplicate, we will set as heuristic mixed state.
                             */
                        } else {
                            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                    121, 106, 0, "",
                                    new Object[]{record.getXid(), resourceName});
                            record.setResolutionError(new XARecoveryException(TranBundle.class,
                                    TranBundle.UNABLE_TO_ROLLBACK, "", new Object[]{record.getXid(), resourceName}).toString());

                            return DONT_RETRY;
                        }
                    } catch (XAException xax) {
                        if (duplicateResource != null && duplicateResource.containsKey(resourceName)) {
                            continue;
                        }
                        anyError = true;
                        returnStatus = DONT_RETRY;
                        errorReasons.append(xax.toString() + " ErrorCode:" + xax.errorCode);

                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 62, 1, "",
                                new Object[]{record.getXid(), resourceName, xax.toString(),
                                        String.valueOf(xax.errorCode)});
                    } catch (Throwable thr) {
                        anyError = true;
                        returnStatus = RETRY;
                        errorReasons.append(thr.toString());

                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 62, 1, "",
                                new Object[]{record.getXid(), resourceName, thr.toString()});
                    }
                }// while

                // The global status is set to 5 only when every unique resource either was rolled
                // back, was skipped as already rolled back, or was an ignored duplicate.
                if (!anyError) {
                    record.setGlobalTXStatus(5);
                    return OK;
                }
                record.setResolutionError(errorReasons.toString());
                return returnStatus;
            }// if not null

        }// if
        // A null or empty resource map, or one without an "all" entry, gives RETRY, so the thread
        // keeps trying until the abandon timeout is reached.
        return RETRY;
    }// end of rollback transaction


    /**
     * Method to commit the transaction recorded by record
     *
     * @param record TransactionRecord
     * @param resourceMap HashMap of resource maps as returned by getXAResourceObjects
     * @return OK for no problem during commit, otherwise RETRY or DONT_RETRY
     */
    protected int commitTransaction(XATransactionRecord record, HashMap resourceMap) {
        boolean anyError = false;
        int returnStatus = RETRY;

        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                121, 64, 4, "",
                new Object[]{record.getXid()});// start commit
        // recovery

        StringBuffer errorReasons = new StringBuffer();

        if (resourceMap != null && resourceMap.size() > 0) {
            HashMap uniqueResource = (HashMap) resourceMap.get("all");
            HashMap duplicateResource = (HashMap) resourceMap.get("duplicate");

            HashMap errorResource = (HashMap) resourceMap.get("error");
            boolean containsLocal = false;

            if (errorResource != null) {
                // An error map holding only the key "null" is treated as a local, non-XA
                // participant rather than a resolution failure. For example, resources {A, B,
                // "null"} where A and B both still report the Xid give resourceCount 3 and
                // unCommitedCount 2, so the remaining branches get committed instead of rolled
                // back.
                if (errorResource.size() == 1 && errorResource.containsKey("null")) {
                    containsLocal = true;
                } else {
                    Set keySet = errorResource.keySet();
                    for (Iterator it = keySet.iterator(); it.hasNext();) {
                        String resourceName = (String) it.next();
                        Throwable resourceError = (Throwable) errorResource.get(resourceName);
                        if (resourceError != null) {
                            errorReasons.append(resourceName + ":" + resourceError.toString());
                        }
                    }
                    return RETRY;// should be retry
                }
            }// if error
            if (uniqueResource != null) {
                Set keySet = uniqueResource.keySet();
                int resourceCount = 0;
                int unCommitedCount = 0;
                ArrayList commitedResources = new ArrayList(3);
                HashMap unCommitedResources = new HashMap(3);

                int commitedCount;
                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    String resourceName = (String) it.next();
                    XAResource resource = (XAResource) uniqueResource.get(resourceName);
                    resourceCount++;

                    try {
                        if (17 == record.getResourceTXStatus(resourceName)) {
                            commitedResources.add(resource);
                            continue;// this resource is already committed on
                            // prev try
                        }
                        Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);
                        Xid matchingXid = findMatchingXid(record.getXid(), xids, resourceName);
                        if (matchingXid != null) {
                            unCommitedCount++;
                            unCommitedResources.put(resourceName, matchingXid);
                            continue;
                        }
                        commitedResources.add(resource);

                    } catch (XAException xax) {
                        anyError = true;
                        returnStatus = DONT_RETRY;
                        errorReasons.append(xax.toString() + " ErrorCode:" + xax.errorCode);

                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 67, 1, "",
                                new Object[]{record.getXid(), resourceName, xax.toString()});
                    } catch (Throwable thr) {
                        anyError = true;
                        returnStatus = RETRY;
                        errorReasons.append(thr.toString());

                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 67, 1, "",
                                new Object[]{record.getXid(), resourceName, thr.toString()});
                    }
                }// while

                commitedCount = commitedResources.size();
                if (containsLocal) {
                    resourceCount++;
                    commitedCount++;
                }
                // When every resolved resource still reports the Xid as prepared, nothing has been
                // committed anywhere, so the whole transaction is handed to the rollback sequence
                // instead of being committed. A resource that could not be resolved under the name
                // "null" counts as one extra committed resource here, so its presence keeps this
                // branch from being taken.
                if (unCommitedCount == resourceCount) // must rollback
                {
                    return rollbackTransaction(record, resourceMap);// rollback
                    // recovery
                    // sequence
                } else if (unCommitedCount > 0 && unCommitedCount < resourceCount) {

                    _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                            121, 65, 4, "",
                            new Object[]{String.valueOf(resourceCount), String.valueOf(commitedCount),
                                    record.getXid()});
                    Set uncommitedResourcesKeys = unCommitedResources.keySet();

                    if (keySet != null) {
                        for (Iterator uncommitedIt = uncommitedResourcesKeys.iterator(); uncommitedIt.hasNext();) {
                            String resourceName = (String) uncommitedIt.next();
                            XAResource resource = (XAResource) uniqueResource.get(resourceName);

                            try {
                                // The resource status is set before the commit call and again
                                // after it. If the process stops between the two, the record shows
                                // the commit as in progress rather than done.
                                record.setResourceTXStatus(resourceName, 2);
                                resource.commit((Xid) unCommitedResources.get(resourceName), false);
                                record.setResourceTXStatus(resourceName, 17);

                                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                        121, 66, 4, "",
                                        new Object[]{resourceName, record.getXid()});
                            } catch (XAException xae) {
                                // A failure on a resource that shares its resource manager with an
                                // earlier one is ignored, because the commit on the first resource
                                // of that manager already covers the branch.
                                if (duplicateResource != null && duplicateResource.containsKey(resourceName)) {
                                    continue;
                                }
                                anyError = true;
                                returnStatus = DONT_RETRY;
                                errorReasons.append(xae.toString());

                                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                        121, 67, 1, "",
                                        new Object[]{record.getXid(), resourceName, xae.toString()});
                            } catch (Throwable thr) {
                                anyError = true;
                                returnStatus = RETRY;
                                errorReasons.append(thr.toString());

                                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                        121, 67, 1, "",
                                        new Object[]{record.getXid(), resourceName, thr.toString()});
                            }
                        } // for
                    }// key set != null
                    // ends here
                }
                // now all should be committed

                if (!anyError) {
                    record.setGlobalTXStatus(3);
                    return OK;
                } else {
                    record.setResolutionError(errorReasons.toString());
                    return returnStatus;
                }
            }// if not null

        }// if
        return RETRY;
    }// end of commit transaction


    /**
     * Method for a thread to find a matching XID
     *
     * @param xid            String globaltransaction idenfier
     * @param recoveredXids  Xid[]
     * @param resourceName   String that was associated with the xid
     * @return Xid matching Xid else null
     */
    public Xid findMatchingXid(String xid, Xid recoveredXids[], String resourceName) {
        Xid matchingXid = null;
        // A null or empty recovery list yields null, which callers read as "this resource no
        // longer holds the Xid".
        if (recoveredXids != null && recoveredXids.length > 0) {
            for (int i = 0; i < recoveredXids.length; i++) {
                // The global transaction id bytes are turned into a String with the platform
                // default charset and compared with the stored Xid string. The branch qualifier is
                // ignored, so the first recovered branch of the global transaction is returned.
                String recoveredGlobalXid = new String((recoveredXids[i]).getGlobalTransactionId());
                if (xid.equals(recoveredGlobalXid)) {
                    matchingXid = recoveredXids[i];

                    _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                            121, 63, 6, "",
                            new Object[]{xid, resourceName});

                    return matchingXid;
                }// if
            }// for
        }// if
        return matchingXid;
    }// end of findMatchingXid


    /**
     * Method to get a HashMap containting up to 4 different HashMaps.
     * <p/>
     * "all" is a map with all the resolved xa resoures. Key = resourcename
     * and can be used to update the resource status in store, Value = xa
     * resource object. The recovery thread commits/rolls back with these.
     * <p/>
     * "unique" is a map containing the resources that do not share a resource
     * manager with a previously resolved resource (in the case of clustered
     * resources we would create more than one xa resource object even though
     * they might be the same physical resource). Key = resourcename, Value =
     * xa resource object. This is used when forgetting a transaction.
     * <p/>
     * "duplicate" holds the resources whose resource manager is the same as
     * one of a previously resolved resource. Key = resourcename, Value = xa
     * resource object. Errors from duplicates are ignored during commit and
     * rollback.
     * <p/>
     * "error" is a map with key = resource name and value = the reason why it
     * could not be resolved.
     *
     * @param record Transaction Record whose resource objects are being asked for
     * @return allResources HashMap containing the resource objects associated with a transaction
     */
    protected HashMap getXAResourceObjects(XATransactionRecord record) {
        // Returns null when the record lists no resources. Each sub-map is present only when it is
        // non-empty, so callers must null-check "all", "unique", "duplicate" and "error".
        HashMap resourceMap = null;
        Vector participatingResources = record.getXAResourceList();
        if (participatingResources != null && participatingResources.size() > 0) {
            int size = participatingResources.size();
            resourceMap = new HashMap(4);
            HashMap allResourceMap = new HashMap(size);
            HashMap uniqueResourceMap = new HashMap(size);
            HashMap duplicateResourceMap = new HashMap(size);
            HashMap errorResourceMap = new HashMap(size);

            Vector resourceList = new Vector(size);

            String resourceName;
            XAResource resource;
            for (Iterator it = participatingResources.iterator(); it.hasNext();) {
                resourceName = (String) it.next();
                // resolve the resource
                resource = null;
                try {
                    resource = ResourceResolver.resolveXAResource(resourceName);
                    // Every resolved resource goes into "all", duplicates included, so commit and
                    // rollback visit all of them and rely on the duplicate map to ignore their
                    // errors.
                    allResourceMap.put(resourceName, resource);
                }          // put in the actual xa resource list
                catch (ResourceResolutionException rre) {
                    errorResourceMap.put(resourceName, rre);
                    // A resource named "null" is still recorded in the error map but is not
                    // logged. commitTransaction relies on that entry to detect a local
                    // participant.
                    if (!resourceName.equals("null")) {
                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 104, 0, "",
                                new Object[]{resourceName, rre});
                    }// RecoveryError
                    continue;
                }// continue to next resource
                boolean isDuplicate = false;
                if (resource != null) {
                    // check for duplicates
                    for (int j = 0; j < resourceList.size(); j++) {
                        try {
                            // Duplicates are detected with isSameRM against every distinct
                            // resource resolved earlier, so the first resource of each manager is
                            // the unique one and later ones are duplicates. An exception from
                            // isSameRM counts as "not the same".
                            if (resource.isSameRM((XAResource) resourceList.elementAt(j))) {
                                isDuplicate = true;
                                break;
                            }
                        } catch (Exception e) {
                        }
                    }// for j
                    // resourceList keeps distinct instances only, so a resolver that returns the
                    // same object for two names does not add the same instance twice.
                    if (!resourceList.contains(resource)) {
                        resourceList.add(resource);
                    }
                    if (isDuplicate) {
                        duplicateResourceMap.put(resourceName, resource);
                    } else {
                        uniqueResourceMap.put(resourceName, resource);
                    }
                }// resource not null
            }// iterator

            if (allResourceMap.size() > 0) {
                resourceMap.put("all", allResourceMap);
            }
            if (uniqueResourceMap.size() > 0) {
                resourceMap.put("unique", uniqueResourceMap);
            }
            if (duplicateResourceMap.size() > 0) {
                resourceMap.put("duplicate", duplicateResourceMap);
            }
            if (errorResourceMap.size() > 0) {
                resourceMap.put("error", errorResourceMap);
            }

        }// resource list not null
        return resourceMap;
    }// end of get objects


    /**
     * Method  to retrurns A long value of abandon time out for TX Recovery
     *
     * @return long A long value of abandon time out for TX Recovery
     */
    protected static long getAbandonTimeout() {
        // The property is read in minutes and is read again on every call. For example, "10" gives
        // 600000 ms. A value that is not a number keeps the previous setting instead of falling
        // back to the default.
        long oldTimeout = _abandonTimeOut;
        String timeOut = System.getProperty("watt.server.transaction.recovery.abandonTimeout", "5");
        try {
            // Integer.parseInt is used before the multiplication is widened to long, so the result
            // of minutes*60*1000 does not overflow int.
            _abandonTimeOut = Integer.parseInt(timeOut);
            _abandonTimeOut = _abandonTimeOut * 60 * 1000;
        } catch (Exception e) {
            _abandonTimeOut = oldTimeout;
        }
        return _abandonTimeOut;
    }// end of getTimeOut


    /**
     * Method  to retrurns A long value of sleep interval for a recover thread.
     *
     * @return long A long value of sleep interval for a recover thread.
     */
    protected static long getSleepInterval() {
        // The property is read in seconds. For example, "30" gives 30000 ms. A value that fails to
        // parse keeps the previous interval.
        long oldSleepInterval = _sleepInterval;
        String sleepInterval = System.getProperty("watt.server.transaction.recovery.sleepInterval", "30");
        try {
            _sleepInterval = Integer.parseInt(sleepInterval);
            _sleepInterval = _sleepInterval * 1000;
        } catch (Exception e) {
            _sleepInterval = oldSleepInterval;
        }
        return _sleepInterval;
    }// end of getSleepInterval


    /**
     * Method to acquire lock on the Xid
     *
     * @param xid String global transaction identifier
     * @return LatchedSemaphore the lock
     */
    protected LatchedSemaphore lockXid(String xid) {
        // The get-or-create happens under the map monitor so that two callers for the same Xid
        // share one latch. The wait happens outside the monitor so that a caller blocked on one
        // Xid does not stall the others.
        LatchedSemaphore threadLock = null;
        synchronized (_currentRunningThreads) {
            threadLock = (LatchedSemaphore) _currentRunningThreads.get(xid);
            if (threadLock == null) {
                threadLock = new LatchedSemaphore(true);
                _currentRunningThreads.put(xid, threadLock);
            }
            Integer count = (Integer) _xidLockCounts.get(xid);
            _xidLockCounts.put(xid, Integer.valueOf(count == null ? 1 : count.intValue() + 1));
        }// end sync currentRunningThreads
        if (threadLock != null) {
            try {
                // semWaitReset blocks until the latch is posted and then closes it again. This
                // gives one holder per Xid at a time, whether the holder is a recovery thread or
                // an admin call.
                threadLock.semWaitReset();
            } catch (Exception e) {
                // oops should never happen
            }
        }
        return threadLock;

    }// end of lock Xid


    /**
     * Method to release lock on the Xid
     *
     * @param threadLock the lock acquired by lockXid
     * @param xid String global transaction identifier
     */
    protected void unlockXid(LatchedSemaphore threadLock, String xid) {
        // The latch is posted before the map entry is removed. The entry is removed only when no
        // other caller is holding or waiting on this latch, so all callers share one instance.
        if (threadLock != null) {
            threadLock.semPost();
        }
        synchronized (_currentRunningThreads) {
            Integer count = (Integer) _xidLockCounts.get(xid);
            int remaining = (count == null) ? 0 : count.intValue() - 1;
            if (remaining > 0) {
                _xidLockCounts.put(xid, Integer.valueOf(remaining));
            } else {
                _xidLockCounts.remove(xid);
                _currentRunningThreads.remove(xid);
            }
        }
    }// end of unlockXid


    /**
     * One thread per transaction record. It retries commit or rollback every sleep interval until
     * an outcome is final or the abandon timeout passes, and it releases the Xid latch when it
     * exits.
     */
    class XARecoveryThread extends Thread {
        XATransactionRecord _transactionRecord;
        HashMap _resourceMap;
        boolean _keepRunning = true;

        /**
         * Constructor for the inner class
         */
        public XARecoveryThread(XATransactionRecord tRecord) {
            _transactionRecord = tRecord;
            setName(tRecord.getXid() + " Recovery Thread");

        }// ends here


        /**
         * Method that gets the xa resources via the txRecord and resolves the
         * resourcename to the actual resource and then commits/rolls back the
         * transaction depending on the state of the global tx record. It will
         * retry depending on the status returned by each.
         */
        public void run() {
            long sleepInterval = getSleepInterval();
            long startTime = System.currentTimeMillis();
            long endTime = startTime + getAbandonTimeout();
            long currentTime = System.currentTimeMillis();

            // The Xid stays locked for the whole retry loop, including the sleeps. Admin commit,
            // rollback, forget and erase calls for this Xid block until the thread finishes or
            // times out.
            LatchedSemaphore threadLock = lockXid(_transactionRecord.getXid());

            // The loop ends when a pass returns OK or DONT_RETRY, or when the abandon timeout
            // passes. With the defaults of 30 s sleep and 5 min timeout, that is about ten
            // attempts.
            while (_keepRunning && currentTime < endTime) {
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 57, 0, "",
                        new Object[]{_transactionRecord.getXid(),
                                ITXStatus.constantToString(_transactionRecord.getGlobalTXStatus())});
                int glbTxStatus = _transactionRecord.getGlobalTXStatus();
                int status = RETRY;

                try {
                    // Dispatch on the stored global status. 1 drives the commit path; 4, 8 and 10
                    // drive the rollback path. 0, 3, 5 and 11 only erase the stored record. Any
                    // other value stops retrying and stores the record as unresolved.
                    switch (glbTxStatus) {
                        case 0:
                            eraseRecord(_transactionRecord, "ACTIVE");
                            // erase the entire record from the recovery store
                            status = OK;
                            break;
                        case 1:
                            _resourceMap = getXAResourceObjects(_transactionRecord);

                            status = commitTransaction(_transactionRecord, _resourceMap);
                            if (status == OK) {
                                endTransaction(_transactionRecord);
                            }

                            break;
                        case 3:
                        case 5:
                        case 11:
                            eraseRecord(_transactionRecord, "ACTIVE");
                            // erase the entire record from the recovery store
                            status = OK;
                            break;
                        case 4:
                        case 8:
                        case 10:
                            _resourceMap = getXAResourceObjects(_transactionRecord);
                            status = rollbackTransaction(_transactionRecord, _resourceMap);
                            if (status == OK) {
                                endTransaction(_transactionRecord);
                            }
                            break;
                        default:
                            // should never go here
                            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                    121, 107, 0, "",
                                    new Object[]{_transactionRecord.getXid()});

                            status = DONT_RETRY;
                            break;
                    }        // switch

                }// end of try
                finally {
                    // Every resource resolved for this pass is released after the pass, including
                    // duplicates, because the next pass resolves them afresh through
                    // getXAResourceObjects. _resourceMap keeps the previous pass's map when the
                    // status takes a branch that does not reload it.
                    if (_resourceMap != null && _resourceMap.size() > 0) {
                        HashMap uniqueResourceMap = (HashMap) _resourceMap.get("all");
                        if (uniqueResourceMap != null) {
                            Set keySet = uniqueResourceMap.keySet();
                            for (Iterator it = keySet.iterator(); it.hasNext();) {
                                String resourceName = (String) it.next();
                                XAResource resource = (XAResource) uniqueResourceMap.get(resourceName);
                                try {
                                    ResourceResolver.releaseXAResource(resource);
                                } catch (Exception e) {
                                }
                            }// for
                        }// if

                    }
                }// end of finally
                // DONT_RETRY hands the record over to the unresolved store before the loop exits,
                // so an administrator can act on it through the per-Xid methods.
                if (status == DONT_RETRY) {
                    storeAsUnresolved(_transactionRecord);
                }

                if (status == OK || status == DONT_RETRY) {
                    stopRunning();
                    break;
                }
                try {
                    // An interrupted sleep just starts the next attempt early. The loop is still
                    // bounded by endTime.
                    sleep(sleepInterval);// sleep and then try other resources

                } catch (Exception e) {
                }// nothing to do if interrupted we simply run and try
                // again

                currentTime = System.currentTimeMillis();
                // Reaching the timeout after a sleep stores the record as unresolved. The while
                // condition then ends the loop, so the record is never stored twice.
                if (currentTime >= endTime) {
                    _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                            121, 108, 0, "",
                            new Object[]{_transactionRecord.getXid()});
                    // report to understand and could not do anything
                    storeAsUnresolved(_transactionRecord);
                }

            }// while
            unlockXid(threadLock, _transactionRecord.getXid());
        }// ends here


        /**
         * Flag to tell the loop whether to continue processing or not
         */
        public synchronized boolean keepRunning() {
            return _keepRunning;
        }// end of method keepRunning


        /**
         * stop tells the loop to stop running
         */
        public synchronized void stopRunning() {
            _keepRunning = false;
        }// ends here
    }// end of inner class recoveryThread


    /**
     * Method to create a branch Xid for the given WmXid
     *
     * @param xid WmXid the global xid
     * @return Xid the branch Xid
     */
    public static Xid createBranchXid(WmXid xid) {
        // The factory is created lazily without synchronization, and concurrent first calls may
        // each build one. Every branch takes the next qualifier from the WmXid, so repeated calls
        // give distinct branches.
        if (defaultXidFactory == null) {
            defaultXidFactory = new DefaultXidFactory();
        }
        Xid branchXid = defaultXidFactory.createBranch(xid, xid.getNextBranchQualifier());

        return branchXid;
    }// end of conver method


    /**
     * Method to store the transaction in unroolved state
     *
     * @param record XATransactionRecord the tx to store as unresolved
     */
    public void storeAsUnresolved(XATransactionRecord record) {
        // A failure here is only logged, and the recovery thread still exits.
        try {

            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 115, 4, "",
                    new Object[]{record.getXid(), record.getResolutionError()});
            _xaRecoveryStore.storeAsUnresolved(record);
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 68, 4, "",
                    new Object[]{record.getXid(), e.toString()});// failed to
            // store as unresolved

        }
    }


    /**
     * @param global true to store the global status, false for the resource status
     * @param xid
     * @param resourceName
     * @param status
     * @param type
     */
    private void storeStatusInStore(boolean global, String xid, String resourceName, int status, String type) {
        try {
            if (global) {
                _xaRecoveryStore.storeGlobalTXStatus(xid, status, type);
            } else {
                _xaRecoveryStore.storeResourceTXStatus(xid, resourceName, status, type);
            }
        } catch (Exception e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 52, 1, "",
                    new Object[]{xid, e.toString()});
            // A failed status write is only logged here, including when rollbackOnWriteFailure is
            // set, and the caller goes on with the resource operation.
            if (XARecoveryStore.rollbackOnWriteFailure()) {
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 110, 0, "",
                        new Object[]{xid, e.toString()});
            }
        }

    }


    /**
     * Method to commit this transaction on the given resource if the resource
     * still reports the Xid as prepared.
     *
     * @param xid          The global transaction id
     * @param resourceName The resource to do the commit for this transaction id
     *
     * @return boolean Whether or not the commit was performed
     */
    public boolean commitTransaction(String xid, String resourceName, String type) {
        boolean success = false;

        XAResource resource = null;
        try {
            resource = ResourceResolver.resolveXAResource(resourceName);
        } catch (ResourceResolutionException rre) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 104, 0, "",
                    new Object[]{resourceName, rre});
        }// RecoveryError
        // A resource that cannot be resolved returns false before any lock is taken, so nothing
        // needs unlocking.
        if (resource == null)// couldn't resolve, nothing to do
        {
            return false;
        }
        // The lock is taken only after the resource resolves, and it is released in finally on
        // every path, including both catch returns.
        LatchedSemaphore threadLock = lockXid(xid);
        try {
            Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);
            Xid matchingXid = findMatchingXid(xid, xids, resourceName);
            if (matchingXid != null) {
                // Unlike the recovery thread, which updates only the in-memory record, this admin
                // path writes the resource status straight to the store of the given type.
                storeStatusInStore(false, xid, resourceName, 2, type);
                resource.commit(matchingXid, false);
                storeStatusInStore(false, xid, resourceName, 17, type);
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 66, 4, "",
                        new Object[]{resourceName, xid});
                success = true;
            }
        } catch (XAException xax) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 67, 1, "",
                    new Object[]{xid, resourceName, xax.toString()});
            return success;
        } catch (Throwable thr) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 67, 1, "",
                    new Object[]{xid, resourceName, thr.toString()});
            return success;
        } finally {
            unlockXid(threadLock, xid);
            try {
                ResourceResolver.releaseXAResource(resource);
            } catch (Exception e) {
            }
        }
        return success;
    }


    /**
     * Method to rollback this transaction on the given resource if the
     * resource still reports the Xid as prepared.
     *
     * @param xid          The global transaction id
     * @param resourceName The resource to do the rollback for this transaction id
     *
     * @return boolean Whether or not the rollback was performed
     */
    public boolean rollbackTransaction(String xid, String resourceName, String type) {
        boolean success = false;

        XAResource resource = null;
        try {
            resource = ResourceResolver.resolveXAResource(resourceName);
        } catch (ResourceResolutionException rre) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 104, 0, "",
                    new Object[]{resourceName, rre});
        }// RecoveryError
        if (resource == null)// couldn't resolve, nothing to do
        {
            return false;
        }
        LatchedSemaphore threadLock = lockXid(xid);
        try {
            Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);
            Xid matchingXid = findMatchingXid(xid, xids, resourceName);
            if (matchingXid != null) {
                // The status is persisted before and after the rollback, matching
                // commitTransaction, so an interrupted call leaves the in-progress state recorded.
                storeStatusInStore(false, xid, resourceName, 6, type);
                resource.rollback(matchingXid);
                storeStatusInStore(false, xid, resourceName, 16, type);
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 61, 4, "",
                        new Object[]{resourceName, xid});
                success = true;
            }
        } catch (XAException xax) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 62, 1, "",
                    new Object[]{xid, resourceName, xax.toString()});
            return success;
        } catch (Throwable thr) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 62, 1, "",
                    new Object[]{xid, resourceName, thr.toString()});
            return success;
        } finally {
            unlockXid(threadLock, xid);
        }
        return success;
    }


    /**
     * Method that erases the receord for the Xid
     *
     * @param xid The global transaction id
     *
     * @return boolean Whether or not the erase was performed
     */
    public boolean eraseTransaction(String xid, String type) {
        boolean success = false;
        XATransactionRecord record = null;
        try {
            record = _xaRecoveryStore.getTransactionRecord(xid, type);
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 55, 0, "",
                    new Object[]{e});
        }
        if (record != null) {
            LatchedSemaphore threadLock = null;
            try {
                // The lock is taken only when the record exists. Because the erase happens under
                // the Xid latch, it cannot overlap a running recovery thread for the same Xid.
                threadLock = lockXid(xid);
                success = eraseRecord(record, type);
            } finally {
                unlockXid(threadLock, xid);
            }
        }
        return success;
    }


    /**
     * Method to forget this transaction on all its unique resources that
     * still report the Xid.
     *
     * @param xid The global transaction id
     *
     * @return boolean Whether or not the forget was performed
     */
    public boolean forgetTransaction(String xid, String type) {
        boolean success = false;
        XATransactionRecord record = null;
        try {
            record = _xaRecoveryStore.getTransactionRecord(xid, type);
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 55, 0, "",
                    new Object[]{e});
        }
        if (record != null) {
            HashMap resourceMap = getXAResourceObjects(record);
            if (resourceMap == null) {
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 105, 4, "",
                        new Object[]{record.getXid()});
                return false;
            }
            // The forget goes only to unique resources, so one resource manager does not receive
            // the same forget twice through clustered aliases.
            HashMap uniqueResource = (HashMap) resourceMap.get("unique");
            if (uniqueResource == null) {
                _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                        121, 105, 4, "",
                        new Object[]{record.getXid()});
                return false;
            }
            success = forgetTransaction(xid, uniqueResource, type);
        }
        return success;
    }


    /**
     * Method to forget this record and the corresponging Xid
     * This will verify the Xid is valid ina particular resource by checking
     * xa_recover using the Xid
     *
     * @param xid          The global transaction id
     * @param resourceName The resource to do the forget for this transaction id
     *
     * @return boolean Whether or not the forget was performed
     */
    public boolean forgetTransaction(String xid, String resourceName, String type) {
        boolean success = false;

        XAResource resource = null;
        try {
            resource = ResourceResolver.resolveXAResource(resourceName);
        } catch (ResourceResolutionException rre) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 104, 0, "",
                    new Object[]{resourceName, rre});
        }// ResourceError
        if (resource != null) {
            // A single named resource is wrapped in a one-entry map so that it reuses the locked
            // forget loop.
            HashMap uniqueResource = new HashMap(1);
            uniqueResource.put(resourceName, resource);
            success = forgetTransaction(xid, uniqueResource, type);
        }// resouce != null
        return success;
    }


    /**
     * Method to return the infromation regarding resources that are
     * participating in the given unresolved Xid.
     * The IData returned has the following form -
     * <p/>
     * GlobalTXStatusValue - string
     * GlobalTXStatusDisplayValue - string
     * isUnresolved - string [true||false]
     * <p/>
     * XAResourceData - idata list
     * XAResourceName - string
     * XAResourceStatusValue - string
     * XAResourceStatusDisplayValue - string
     * XAResourceInferredStatus - string - [Prepared or heuristic action performed/Rolled back/Committed/Forgotten]
     * XAResourceRecommendedAction - string - recommended action [rollback/commit/forget/nothing]
     * XIDExists - string [true||false] if the xid exists as prepared on the resource.
     * ErrorMessage - string, only if the resource could not be resolved or queried
     * <p/>
     * Remember a recommendation of a certain action does not guarantee its success.
     *
     * @param xid          The global transaction id
     *
     */
    public IData getXAResourceInfoForXid(String xid) {
        IData returnData = null;
        XATransactionRecord record = null;
        try {
            // Only records in the "UNRESOLVED" store are reported. Any other Xid returns null.
            record = _xaRecoveryStore.getTransactionRecord(xid, "UNRESOLVED");
        } catch (XARecoveryException e) {
            _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                    121, 55, 0, "",
                    new Object[]{e});
        }
        if (record == null) {
            return returnData;
        }

        returnData = IDataFactory.create();
        IDataCursor cr = returnData.getCursor();

        int glbTxStatus = record.getGlobalTXStatus();
        cr.insertAfter("GlobalTXStatusValue", String.valueOf(glbTxStatus));
        cr.insertAfter("GlobalTXStatusDisplayValue", ITXStatus.constantToString(glbTxStatus));
        HashMap allResources = getXAResourceObjects(record);
        // firstState carries the outcome inferred from earlier resources that no longer report the
        // Xid (2 for committed, 6 for rolled back). Its value depends on map iteration order,
        // since only resources visited earlier affect the recommendation for a later one.
        int firstState = -1;
        if (allResources != null) {
            HashMap uniqueResource = (HashMap) allResources.get("all");
            HashMap errorResource = (HashMap) allResources.get("error");

            int resourceDataSize = 0;
            if (uniqueResource != null) {
                resourceDataSize = uniqueResource.size();
            }
            if (errorResource != null) {
                resourceDataSize += errorResource.size();
            }
            // The array is sized for resolved plus unresolved entries, so both loops fill it with
            // no gaps.
            IData[] resourceData = new IData[resourceDataSize];

            boolean isUnresolved = false;
            String resourceName;
            int currentIndex = 0;
            if (uniqueResource != null) {
                Set keySet = uniqueResource.keySet();
                XAResource resource;

                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    resourceData[currentIndex] = IDataFactory.create();

                    IDataCursor resourceDataCr = resourceData[currentIndex].getCursor();

                    resourceName = (String) it.next();
                    int resourceStatus = record.getResourceTXStatus(resourceName);
                    resourceDataCr.insertAfter("XAResourceName", resourceName);
                    resourceDataCr.insertAfter("XAResourceStatusValue", String.valueOf(resourceStatus));
                    resourceDataCr.insertAfter("XAResourceStatusDisplayValue",
                            ITXStatus.constantToString(resourceStatus));

                    resource = (XAResource) uniqueResource.get(resourceName);
                    // check the status

                    try {
                        Xid xids[] = resource.recover(XAResource.TMSTARTRSCAN);

                        Xid matchingXid = findMatchingXid(record.getXid(), xids, resourceName);
                        String inferredStatus = null;
                        String recommendedAction = null;
                        boolean xidExists = false;
                        if (matchingXid != null) {
                            xidExists = true;
                            inferredStatus = "Prepared or heuristic action performed";
                            if (glbTxStatus == 4) {
                                recommendedAction = "rollback";
                            } else if (glbTxStatus == 8
                                    || glbTxStatus == 10) {
                                // With global status 8 or 10, a prepared branch is recommended for
                                // commit only when an earlier resource was inferred as committed,
                                // so that all branches reach the same outcome. Otherwise rollback
                                // is recommended.
                                if (firstState == 2) {
                                    recommendedAction = "commit";
                                } else {
                                    recommendedAction = "rollback";
                                }
                            } else if (glbTxStatus == 1) {
                                // Under global status 1 the outcome is commit: a branch already
                                // marked 17 but still reported is recommended for forget rather
                                // than commit.
                                if (resourceStatus == 17) {
                                    recommendedAction = "forget";
                                } else {
                                    recommendedAction = "commit";
                                }
                            } else {
                                recommendedAction = "forget";
                            }
                            isUnresolved = true;
                        } else {
                            // A branch that is no longer reported counts as rolled back when its
                            // recorded status is 16 or 6, or when it has no status (-1) and the
                            // global status is 4 or 5. A branch marked 18 counts as forgotten.
                            // Anything else counts as committed.
                            if (resourceStatus == 16 ||
                                    resourceStatus == 6 ||
                                    (resourceStatus == -1 &&
                                            (glbTxStatus == 4 ||
                                                    glbTxStatus == 5)
                                    )) {
                                inferredStatus = "Rolled back";
                                firstState = 6;
                            } else if (resourceStatus == 18) {
                                inferredStatus = "Forgotten";
                            } else {
                                inferredStatus = "Committed";
                                firstState = 2;
                            }
                            recommendedAction = "nothing";
                        }

                        resourceDataCr.insertAfter("XAResourceInferredStatus", inferredStatus);
                        resourceDataCr.insertAfter("XAResourceRecommendedAction", recommendedAction);
                        resourceDataCr.insertAfter("XIDExists", String.valueOf(xidExists));
                    } catch (XAException xax) {
                        _logProducer.logEntry(LOGBUNDLE_NAME, "SCC",
                                121, 113, 1, "",
                                new Object[]{resourceName, xax.toString(), String.valueOf(xax.errorCode)});
                        // A failed recovery scan marks the whole transaction unresolved and
                        // records the error instead of the inferred status and recommendation.
                        isUnresolved = true;
                        resourceDataCr.insertAfter("ErrorMessage",
                                xax.toString() + " ErrorCode:" + String.valueOf(xax.errorCode));
                    }// ends here
                    resourceDataCr.destroy();
                    currentIndex++;
                }//for
            }// if
            // resources that could not be resolved are appended after the resolved ones
            if (errorResource != null) {
                Set keySet = errorResource.keySet();
                for (Iterator it = keySet.iterator(); it.hasNext();) {
                    resourceData[currentIndex] = IDataFactory.create();

                    IDataCursor resourceDataCr = resourceData[currentIndex].getCursor();

                    resourceName = (String) it.next();
                    resourceDataCr.insertAfter("XAResourceName", resourceName);
                    resourceDataCr.insertAfter("XAResourceStatusValue",
                            String.valueOf(record.getResourceTXStatus(resourceName)));
                    resourceDataCr.insertAfter("XAResourceStatusDisplayValue",
                            ITXStatus.constantToString(record.getResourceTXStatus(resourceName)));
                    Exception error = (Exception) errorResource.get(resourceName);
                    // Entries in the error map are always the ResourceResolutionException put
                    // there by getXAResourceObjects, so the cast to Exception holds.
                    resourceDataCr.insertAfter("ErrorMessage", error.toString());
                    resourceDataCr.destroy();
                    currentIndex++;
                }
            }
            // isUnresolved and XAResourceData are added only when the record lists resources. A
            // record with an empty resource list returns only the two global status fields.
            cr.insertAfter("isUnresolved", String.valueOf(isUnresolved));
            cr.insertAfter("XAResourceData", resourceData);
            if (uniqueResource != null) {
                for (Iterator it = uniqueResource.values().iterator(); it.hasNext();) {
                    try {
                        ResourceResolver.releaseXAResource((XAResource) it.next());
                    } catch (Exception e) {
                    }
                }
            }
        }// if not null
        cr.destroy();
        return returnData;
    }// ends here


}// end of outer class
