/*
 * Builds and runs a transactional store of endpoints, rejected messages, simple queues and
 * factory-wide defaults. The store sits in a TxnData wrapper over one of three backings: an
 * in-memory store, a file-backed FSData or Ehcache store, or an IData the caller supplies. init
 * opens the backing, which for FSData includes recovering or resizing the file, then creates the
 * fixed top-level nodes, loads the persisted defaults and starts two daemon threads. NotifyHandler
 * hands one-shot events to listeners, and TimeOutManager ages registered message stores. A status
 * byte and a latched semaphore carry the lifecycle from new through started and stopped to closed,
 * and every public operation checks that status first. Endpoints and simple queues are cached in
 * Vectors, and any operation that misses the cache falls back to reading the store.
 */
package com.wm.app.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.data.ehcache.EhcacheData;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.store.impl.TSEndPoint;
import com.wm.app.store.impl.TSMessageStore;
import com.wm.app.store.impl.TSSimpleQueue;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.driver.data.fs.FSExceptionWarning;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.data.TxnData;
import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Both constructors are private, so instances come only from the two static create methods, and
 * both paths run init before the object is returned.
 */
public class TransientStoreFactory implements ITSFactory {

  //
  //message catalogue keys
  //
  private static final String EXCP001 = "BAT.0000.0001";
  private static final String EXCP002 = "BAT.0000.0002";
  private static final String EXCP003 = "BAT.0000.0003";
  private static final String EXCP004 = "BAT.0000.0021";
  private static final String EXCP006 = "BAT.0000.0026";
  private static final String EXCP007 = "BAT.0000.0027";
  private static final String EXCP008 = "BAT.0000.0029";
  private static final String EXCP009 = "BAT.0000.0030";
  private static final String EXCP010 = "BAT.0000.0031";
  private static final String EXCP011 = "BAT.0000.0033";
  private static final String EXCP012 = "BAT.0000.0034";
  private static final String EXCP013 = "BAT.0000.0040";
  private static final String EXCP014 = "BAT.0000.0041";

  /**
   * Top-level key of the child IData that holds every simple queue node. getEndpointList skips
   * this key so the container is not reported as an endpoint.
   */
  private static final String KEY_SIMPLE_QUEUE_ROOT = "$$$SIMPLE_QUEUE";
  //sub-node with simple queue run-time parms
  public static final String KEY_SIMPLE_QUEUE_PARMS = "$$$SIMPLE_QUEUE_PARMS";
  /**
   * Top-level key of the rejected-message subtree; deleteEndpoint also removes the child stored
   * here under the endpoint's id.
   */
  private static final String REJECTED = "Rejected Messages";
  private static final String REJECTED_PRODUCER = "Rejected Producer Messages";
  private static final String REJECTED_CONSUMER = "Rejected Consumer Messages";

  public static final String ACKMODE = "ackmode";
  public static final String TRANSACTED = "transacted";
  /**
   * ACKTIMEOUT, HISTTIMEOUT, MSGSEQCHECK and the three pool keys name values that init reads from
   * the top level of the store and then writes back, so the defaults persist with the store.
   */
  public static final String ACKTIMEOUT = "acktimeout";
  public static final String HISTTIMEOUT = "histtimeout";
  public static final String MSGSEQCHECK = "msgseqcheck";
  public static final String AUTOREDELIVERY = "autoredelivery";
  public static final String POOLMIN = "poolmin";
  public static final String POOLMAX = "poolmax";
  public static final String POOLENABLED = "poolenabled";

  //open/resize options
  public static final String FAILONOPEN = "failonopen";
  /**
   * FAILONOPEN applies to hard open errors and WARNONOPEN to FSExceptionWarning; init treats any
   * value other than rename, delete or (for warnings only) continue as fail.
   */
  public static final String WARNONOPEN = "warnonopen";
  public static final String RENAME = "rename";
  public static final String DELETE = "delete";
  public static final String FAIL = "fail";
  public static final String CONTINUE = "continue";

  /**
   * Shared by all instances; it stays null until setupLog runs, and until then log prints the
   * default message to standard output.
   */
  private static JournalLogProducer _logPrd = null;
  private static String _logComponentId = "BAT";
  private static int _logMajorCode = 0;

  private static final String FSDBGROUP_KEY = "fsdata.dbGroup";
  private static final String FSDBNAME_KEY = "fsdata.dbName";
  private static final String FSDBSIZE_KEY = "fsdata.dbSize";
  /**
   * Converts the byte count from FSData.getInitialSize into megabytes so it can be compared with
   * fsdata.dbSize; for example 20971520 bytes / 1048576 = 20. Integer division drops any fraction.
   */
  private static final int MEG = 1048576; // 1024 * 1024;
  private static final String FSNUMOBJECTS_KEY = "fsdata.numObjects";

  private static final String LOG_BUNDLE = "com.wm.app.store.resources.TSLogMsgs";
  private static final boolean LOG_NOMAJORINKEY = false;
  //log levels, lowest # is highest severity
  private static final int CRITICAL = 0;
  private static final int ERROR = 1;
  private static final int DEBUG = 4;
  private static final int WARNING = 2;
  //messages
  private static final int LOGMSG_1 = 1; //warnonopen = continue
  private static final int LOGMSG_2 = 2; //warnonopen = fail
  private static final int LOGMSG_3 = 3; //ext delete fail
  private static final int LOGMSG_4 = 4; //ext rename fail
  private static final int LOGMSG_5 = 5; //re-create fail
  private static final int LOGMSG_6 = 6; //ext rename success
  private static final int LOGMSG_7 = 7; //ext delete success
  private static final int LOGMSG_8 = 8; //re-create success
  private static final int LOGMSG_9 = 9; //failed checkDataDevice
  private static final int LOGMSG_10 = 10; //damaged file
  private static final int LOGMSG_11 = 11; //needs resize
  private static final int LOGMSG_12 = 12; //delete resize fails
  private static final int LOGMSG_13 = 13; //create resized fails
  private static final int LOGMSG_14 = 14; //can't copy to resized
  private static final int LOGMSG_15 = 15; //rename orig fails
  private static final int LOGMSG_16 = 16; //close resized fails
  private static final int LOGMSG_17 = 17; //rename resized fails
  private static final int LOGMSG_18 = 18; //restore orig fails
  private static final int LOGMSG_19 = 19; //cleanup orig fails
  private static final int LOGMSG_20 = 20; //close orig fails
  private static final int LOGMSG_21 = 21; //successfully resized
  private static final int LOGMSG_22 = 22; //atomic recover

  private Properties _prop;
  /**
   * 1 means persistent and 2 means volatile; any other value except 3 also takes the volatile
   * branch. 3 (a caller-supplied IData) is turned into 1 once the store is built.
   */
  private int _type = 2;
  /**
   * Posted by start and reset by stop and quiesce; checkState blocks on it, so callers wait while
   * the factory is not started.
   */
  private LatchedSemaphore _state = new LatchedSemaphore();
  /**
   * Starts at 1; incrActivity lowers it and decrActivity raises it again, and quiesce waits on it
   * before stopping.
   */
  private CountingSemaphore _activityCount = new CountingSemaphore(1);
  /**
   * 1 before the first start, 2 started, 3 stopped, 4 closed; isStarted, isStopped and isClosed
   * compare against these values.
   */
  private byte _status = 1;
  private FSData _fs;
  private TxnData _txnwrapper;
  private IData _transientStore;
  /**
   * Shared cursor on the top level of the store. Endpoint nodes, the rejected and simple-queue
   * roots and the default parameters are its children, and most writers take a clone so this
   * cursor's position is left alone.
   */
  private IDataSharedCursor _cursor;
  private IData _rejectMsgStore;
  private IDataSharedCursor _rejectCursor;
  private IData _simpleQueueContainer;
  private IDataSharedCursor _simpleQueueCursor;
  private IDataSharedCursor _simpleQueueParmCursor; //child IData of Container
  /**
   * Held in milliseconds, with -1 meaning not set; the public setters and getters convert from and
   * to seconds.
   */
  private long _defMsgAckTimeout = -1;
  private long _defMsgHistLifetime = -1;
  private boolean _defMsgSeqCheck = false;
  private IMessageListener _defProducerListener;
  private IMessageListener _defConsumerListener;
  private IRejectedMsgListener _defRejectListener;
  private IExceptionListener _defExceptionListener;
  /**
   * Cache of endpoint objects, guarded by synchronizing on the Vector itself; findEndpoint,
   * addEndpoint, removeEndpoint and close all lock it.
   */
  private Vector _endpoints = new Vector();
  private Vector _simpleQueues = new Vector();
  /**
   * Message stores that TimeOutManager ages; the thread works on a clone taken under this Vector's
   * lock.
   */
  private Vector _timeouts = new Vector();
  private TimeOutManager _timeoutMgr;
  private ThreadPool _threadPool;
  /**
   * Set to false by setThreadPool so close releases only a pool that start built.
   */
  private boolean _internalPool = true;
  /**
   * Used only when start builds the internal pool; init may replace both limits with values
   * already persisted in the store.
   */
  private int _poolMin = 10;
  private int _poolMax = 10;
  private boolean _threadPoolEnabled = false;
  private IData _userStore;
  private NotifyHandler _notifyHandler = null;

  //allows passing a user provided IData into Factory
  public static ITSFactory create(Properties prop, IData store) throws TSException {
    return new TransientStoreFactory(prop, store);
  }

  private TransientStoreFactory(Properties prop, IData store) throws TSException {
    _userStore = store;
    init(prop, 3);
  }

  public static ITSFactory create(Properties prop, int type) throws TSException {
    return new TransientStoreFactory(prop, type);
  }

  private TransientStoreFactory(Properties prop, int type) throws TSException {
    init(prop, type);
  }

  /**
   * Static, so it redirects logging for every factory in the JVM, including entries written during
   * a later init.
   */
  public static void setupLog(JournalLogManager logMan, String compId, int majorCode) {
    _logPrd = logMan.createProducer();
    _logComponentId = compId;
    _logMajorCode = majorCode;
  }

  /**
   * Builds the backing store for the given type and wraps it in TxnData. In one transaction it
   * then creates or finds the rejected, simple-queue and parameter nodes and syncs the defaults,
   * after which it starts the helper threads and loads the cached endpoints and queues. Every
   * failure aborts the open transaction and leaves as a TSException.
   */
  private void init(Properties prop, int type) throws TSException {
    ITransaction txn = null;
    // Both open policies default to fail, so a type 1 factory with no properties gives up on any
    // damaged file.
    String failOpen = FAIL;
    String warnOpen = FAIL;
    String fsDbName = "FSD";
    String fsDbGroup = ".";
    int fsDbSize = -1;
    int fsDbNumObj = -1;
    long initSize = 0;
    int initEntries = 0;
    FSData resizedFsd = null;
    boolean tempExists = true;
    boolean exists = true;
    boolean copied = false;
    // Prefixes for the side files used during a resize. With group "data" and name "FSD", the
    // backup is data/copyFSD and the resize target is data/resizeFSD (the separator depends on the
    // platform).
    String COPY = "copy";
    String RESIZE = "resize";
    _prop = prop;
    _type = type;
    try {
      // The probe cursor only checks transaction support and is destroyed in both outcomes. Any
      // error while probing is reported with the same EXCP010 message.
      if (_type == 3) {
        if (_userStore == null) {
          throw new TSException(EXCP009, null, "IData backing store is null, required");
        } else {
          IDataSharedCursor c = null;
          try {
            c = _userStore.getSharedCursor();
            if (!c.isTXNSupported()) {
              c.destroy(); //closes wrapped IData
              throw new TSException(EXCP010, null,
                      "IDATASTORE type requires a transacted IData implemenation");
            } else {
              c.destroy();
            }
          } catch (Exception e) {
            if (c != null) {
              c.destroy();
            }
            throw new TSException(EXCP010, null,
                    "IDATASTORE type requires a transacted IData implemenation");
          }
          // The caller's IData is wrapped rather than copied; it holds the store's content from
          // here on.
          _txnwrapper = TxnData.create(_userStore);
          _transientStore = _txnwrapper.getData();
        }
      } else if (_type == 1) {
        // With no properties every setting keeps its default from above. A value of fsdata.dbSize
        // or fsdata.numObjects that is not a number throws NumberFormatException, which the outer
        // catch wraps.
        if (_prop != null) {
          failOpen = _prop.getProperty(FAILONOPEN, FAIL);
          warnOpen = _prop.getProperty(WARNONOPEN, FAIL);
          fsDbName = _prop.getProperty(FSDBNAME_KEY, "FSD");
          fsDbGroup = _prop.getProperty(FSDBGROUP_KEY, ".");
          fsDbSize = Integer.parseInt(_prop.getProperty(FSDBSIZE_KEY, "-1"));
          fsDbNumObj = Integer.parseInt(_prop.getProperty(FSNUMOBJECTS_KEY, "-1"));
        }
        String storeType = Server.getIDataPersistentStoreType();
        boolean ehcacheIDataEnabled = false;
        if (storeType.equals("ehcache")){
          ehcacheIDataEnabled=true;
        }
        // The Ehcache path uses only fsdata.dbName as the cache name and skips all of the file
        // recovery, open-policy and resize handling below.
        if (ehcacheIDataEnabled) {
          try {
            IData data = EhcacheData.create(fsDbName);
            _txnwrapper = TxnData.create(data);
            _transientStore = _txnwrapper.getData();
          } catch( Throwable e) {
            throw new TSException(e);
          }
        } else {
        //Properties complete, tests and resolve if need be
        String fsDb = fsDbGroup + File.separator + fsDbName;
        String copyFsDb = fsDbGroup + File.separator + COPY + fsDbName;
        String resizeFsDb = fsDbGroup + File.separator + RESIZE + fsDbName;
        Properties resizeProp;
        // new Properties(_prop) keeps _prop as the defaults, so the copy and resize targets
        // inherit every setting except the overridden database name.
        resizeProp = new Properties(_prop);
        resizeProp.setProperty(FSDBNAME_KEY, RESIZE + fsDbName);
        Properties copyProp;
        copyProp = new Properties(_prop);
        copyProp.setProperty(FSDBNAME_KEY, COPY + fsDbName);
        //recover from an interrupted resize: if only the copy is present it becomes the original
        try {
          // exists starts true, so when this check throws, the error is logged and the code goes
          // on to open the file instead of creating it.
          exists = FSData.checkDataDevices(prop);
        } catch (FSException ex) {
          log(ERROR, LOGMSG_9,
                  new String[]{
                            fsDb, ex.getMessage()
                          },
                  "Error during checkDataDevice. Db:{0} Error:{1}");
        }
        // If the original is gone but the backup made during a resize remains, the backup is
        // renamed back to the original name before anything is opened.
        if (!exists && FSData.checkDataDevices(copyProp)) { //copy is now original
          try {
            FSData.rename(copyProp, fsDbName);
            exists = true;
            log(WARNING, LOGMSG_22,
                    new String[]{
                              fsDb
                            },
                    "Resized Data file recovered. Db:{0}");
          } catch (FSException ex) {
            log(ERROR, LOGMSG_18,
                    new String[]{
                              fsDb, ex.getMessage()
                            },
                    "Error restoring original data file. Db:{0} Error:{1}");
            throw ex; //leave copy alone for operator
          }
        }

        // On a failed create, any partial file is deleted and errors from that delete are ignored,
        // so the caller sees the original create failure.
        if (!exists) { //if there is no data device or copy then create original
          try {
            _fs = FSData.create(_prop);
          } catch (IOException ex) {
            try {
              FSData.delete(_prop);
            } catch (FSException ignore) {
            }
            throw ex;
          } catch (FSException ex) {
            try {
              FSData.delete(_prop);
            } catch (FSException ignore) {
            }
            throw ex;
          }
        } else {
          try {
            _fs = FSData.open(_prop);
          } catch (FSExceptionWarning ex) {
            //warnings are recoverable
            if (warnOpen.equals(TransientStoreFactory.CONTINUE)) {
              log(WARNING, LOGMSG_1,
                      new String[]{
                                fsDb, ex.getMessage()
                              },
                      "Recoverable Error Skipped - warnonopen = continue. Db:{0} Error:{1}");
              _fs = FSData.open(_prop);
            } else { //either rename or delete
              if (warnOpen.equals(TransientStoreFactory.RENAME)) {
                // recreate renames the damaged file or deletes it, then assigns a fresh empty
                // FSData to _fs, so init goes on with an empty store.
                recreate(true, fsDb); //can increase reinit time
              } else if (warnOpen.equals(TransientStoreFactory.DELETE)) {
                recreate(false, fsDb); //can increase reinit time
              } else { //default to fail
                log(ERROR, LOGMSG_2,
                        new String[]{
                                  fsDb, ex.getMessage()
                                },
                        "Recoverable Error Encountered but warnonopen = fail. Db:{0} Error:{1}");
                throw ex;
              }
            }
          } catch (FSException ex) {
            // Hard open failures use failonopen; continue is not honoured here and falls through
            // to the fail branch.
            if (failOpen.equals(TransientStoreFactory.RENAME)) {
              recreate(true, fsDb); //can increase reinit time
            } else if (failOpen.equals(TransientStoreFactory.DELETE)) {
              recreate(false, fsDb); //can increase reinit time
            } else { //default to fail
              log(ERROR, LOGMSG_10,
                      new String[]{
                                fsDb, ex.getMessage()
                              },
                      "Damaged data file detected. Db:{0} Error:{1}");
              throw ex;
            }
          } catch (IOException ex) { //damaged
            if (failOpen.equals(TransientStoreFactory.RENAME)) {
              recreate(true, fsDb); //can increase reinit time
            } else if (failOpen.equals(TransientStoreFactory.DELETE)) {
              recreate(false, fsDb); //can increase reinit time
            } else { //default to fail
              log(ERROR, LOGMSG_10,
                      new String[]{
                                fsDb, ex.getMessage()
                              },
                      "Damaged data file detected. Db:{0} Error:{1}");
              throw ex;
            }
          }
        }
        //resize on open when the configured size or entry count differs:
        //copy into a resized file, back up the original as copy, then promote the resized one
        initSize = _fs.getInitialSize() / MEG;
        initEntries = _fs.getInitialEntries();
        if ((fsDbSize > 0 && (fsDbSize != initSize)) ||
                (fsDbNumObj > 0 && (fsDbNumObj != initEntries))) { //resize?
          log(WARNING, LOGMSG_11,
                  new String[]{
                            fsDb
                          },
                  "Data file resize required. Db:{0}");
          try {
            // tempExists defaults to true, so when this check fails the delete below is still
            // attempted.
            tempExists = FSData.checkDataDevices(resizeProp);
          } catch (FSException ex) {
            log(ERROR, LOGMSG_9,
                    new String[]{
                              resizeFsDb, ex.getMessage()
                            },
                    "Error during checkDataDevice. Db:{0} Error:{1}");
          }
          if (tempExists) { //clean up partial resize first
            try {
              FSData.delete(resizeProp);
            } catch (FSException ex) {
              log(ERROR, LOGMSG_12,
                      new String[]{
                                resizeFsDb, ex.getMessage()
                              },
                      "Error cleaning up resized Data file. Db:{0} Error:{1}");
            }
          }
          // If the resized file can't be created, the error is logged and resizedFsd stays null,
          // so the original file is kept at its old size and stays open.
          try {
            resizedFsd = FSData.create(resizeProp);
          } catch (IOException ex) {
            try {
              FSData.delete(resizeProp);
            } catch (FSException ignore) {
            }
            log(ERROR, LOGMSG_13,
                    new String[]{
                              resizeFsDb, ex.getMessage()
                            }, "Error creating resized Data file. Db:{0} Error:{1}");
            //continue with old size, leave orig intact
          } catch (FSException ex) {
            try {
              FSData.delete(resizeProp);
            } catch (FSException ignore) {
            }
            log(ERROR, LOGMSG_13,
                    new String[]{
                              resizeFsDb, ex.getMessage()
                            }, "Error creating resized Data file. Db:{0} Error:{1}");
            //continue with old size, leave orig intact
          }
          if (resizedFsd != null) {
            //opens need to be closed for sync to catch up
            copied = copyFsd(_fs.getData(), resizedFsd.getData());
            // The backup and promotion run in order: delete any stale copy, rename the original to
            // copy, rename the resized file to the original name, reopen that name and then delete
            // the copy. Both files are closed first because the renames act on closed files.
            if (copied) {
              try {
                _fs.close();
              } catch (FSException ex) {
                log(ERROR, LOGMSG_20,
                        new String[]{
                                  fsDb, ex.getMessage()
                                }, "Error closing original Data file. Db:{0} Error:{1}");
                throw ex; //bad close, can't do much
              }
              try {
                resizedFsd.close();
              } catch (FSException ex) {
                log(ERROR, LOGMSG_16,
                        new String[]{
                                  resizeFsDb, ex.getMessage()
                                }, "Error closing resized data file. Db:{0} Error:{1}");
                throw ex;
              }
              try {
                try {
                  if (FSData.checkDataDevices(copyProp)) {
                    FSData.delete(copyProp);
                  }
                } catch (Exception ex) {
                  log(ERROR, LOGMSG_19,
                          new String[]{
                                    copyFsDb, ex.getMessage()
                                  }, "Error cleaning up copied Data file. Db:{0} Error:{1}");
                }
                try {
                  // If this rename fails, the resized file is deleted and the exception is
                  // rethrown; the outer catch below logs it, and the original is then reopened.
                  FSData.rename(_prop, COPY + fsDbName); //back up
                } catch (FSException ex) { //use orig
                  log(ERROR, LOGMSG_15,
                          new String[]{
                                    fsDb, ex.getMessage()
                                  }, "Error renaming original data file. Db:{0} Error:{1}");
                  try {
                    FSData.delete(resizeProp);
                  } catch (FSException ignore) {
                    log(ERROR, LOGMSG_12,
                            new String[]{
                                      resizeFsDb, ignore.getMessage()
                                    },
                            "Error cleaning up resized Data file. Db:{0} Error:{1}");
                  }
                  throw ex;
                }
                try {
                  // If promotion fails, the backup is renamed back to the original name so the
                  // reopen below still finds a file.
                  FSData.rename(resizeProp, fsDbName); //promote resized
                  log(WARNING, LOGMSG_21,
                          new String[]{
                                    fsDb
                                  }, "Data file resize completed. Db:{0}");
                } catch (FSException ex) { //restore orig
                  log(ERROR, LOGMSG_17,
                          new String[]{
                                    resizeFsDb, ex.getMessage()
                                  }, "Error renaming resized data file. Db:{0} Error:{1}");
                  try {
                    FSData.rename(copyProp, fsDbName); //restore orig
                  } catch (FSException ignore) {
                    log(CRITICAL, LOGMSG_18,
                            new String[]{
                                      fsDb, ignore.getMessage()
                                    }, "Error restoring original data file. Db:{0} Error:{1}");
                  }
                }
              } catch (FSException ex) {
                log(ERROR, LOGMSG_13,
                        new String[]{
                                  fsDb, ex.getMessage()
                                }, "Error renaming original data file. Db:{0} Error:{1}");
              }
              //open cleanly once
              try {
                // This open runs on every path that reached the renames, so _fs points to
                // whichever file now has the original name.
                _fs = FSData.open(_prop);
                try {
                  FSData.delete(copyProp);
                } catch (FSException ex) {
                  log(ERROR, LOGMSG_19,
                          new String[]{
                                    fsDb, ex.getMessage()
                                  }, "Error cleaning up copied Data file. Db:{0} Error:{1}");
                }
              } catch (Exception ex) {
                throw ex;
              }
            } else { //abandon resize
              log(ERROR, LOGMSG_14,
                      new String[]{
                                fsDb
                              }, "Error copying resized Data file. Db:{0}");
              try {
                resizedFsd.close();
                FSData.delete(resizeProp);
              } catch (FSException ex) { //bad close, can't do much
                log(ERROR, LOGMSG_12,
                        new String[]{
                                  resizeFsDb, ex.getMessage()
                                },
                        "Error cleaning up resized Data file. Db:{0} Error:{1}");
              }
              //continue with orig size
            }
          } //resizedFsd != null
        } //resizereq

        //we know at this time there is either a new file or an existing valid one
        //wrap temp fs for caching backed txn
        _txnwrapper = TxnData.create(_fs.getData());
        _transientStore = _txnwrapper.getData();
        } //storetype
      } else { //volatile
        // Any type other than 1 or 3 gets an in-memory store that does not outlive the process.
        _txnwrapper = TxnData.create();
        _transientStore = _txnwrapper.getData();
      }
      // The label only selects the text for the error: PERSISTENT for type 1, VOLATILE for 2,
      // IDATASTORE for 3.
      if (_transientStore == null) {
        String s = "PERSISTENT"; //default persistent
        if (_type == 2) {
          s = "VOLATILE";
        }
        if (_type == 3) {
          s = "IDATASTORE";
        }
        String[] parms = {s};
        throw new TSException(EXCP008, parms,
                "the transient store type {2} specified could not be initialized.");
      }
      // From here on the factory treats a caller-supplied store the same as a persistent one.
      if (_type == 3) {
        _type = 1;
      }
      //load rejected msg store tree
      _cursor = _transientStore.getSharedCursor();
      txn = _cursor.startTXN();
      if (_cursor.first(REJECTED)) {
        _rejectMsgStore = (IData) _cursor.getValue();
      } else {
        _rejectMsgStore = _cursor.insertDataAfter(REJECTED);
      }
      _rejectCursor = _rejectMsgStore.getSharedCursor();

      // Started while the transaction is still open; at this point _timeouts is still empty.
      enableTimeoutMgr();

      if (_cursor.first(KEY_SIMPLE_QUEUE_ROOT)) {
        _simpleQueueContainer = (IData) _cursor.getValue();
      } else {
        _simpleQueueContainer = _cursor.insertDataAfter(KEY_SIMPLE_QUEUE_ROOT);
      }
      _simpleQueueCursor = _simpleQueueContainer.getSharedCursor();
      txn.joinTXN(_simpleQueueCursor);

      //look for common child doc to save rt parms
      IData queueparms = null;
      if (_simpleQueueCursor.first(KEY_SIMPLE_QUEUE_PARMS)) {
        queueparms = (IData) _simpleQueueCursor.getValue();
      } else {
        queueparms = _simpleQueueCursor.insertDataAfter(KEY_SIMPLE_QUEUE_PARMS);
      }

      _simpleQueueParmCursor = queueparms.getSharedCursor();

      // Each persisted default replaces the built-in one only when present. The casts expect the
      // same Long, Boolean and Integer types that setParm writes below; for example, a stored
      // acktimeout of 30000 makes getDefaultAckTimeout return 30.
      Object o = getParm(_cursor, ACKTIMEOUT);
      if (o != null) {
        _defMsgAckTimeout = ((Long) o).longValue();
      }
      o = getParm(_cursor, HISTTIMEOUT);
      if (o != null) {
        _defMsgHistLifetime = ((Long) o).longValue();
      }
      o = getParm(_cursor, MSGSEQCHECK);
      if (o != null) {
        _defMsgSeqCheck = ((Boolean) o).booleanValue();
      }
      o = getParm(_cursor, POOLMIN);
      if (o != null) {
        _poolMin = ((Integer) o).intValue();
      }
      o = getParm(_cursor, POOLMAX);
      if (o != null) {
        _poolMax = ((Integer) o).intValue();
      }
      o = getParm(_cursor, POOLENABLED);
      if (o != null) {
        _threadPoolEnabled = ((Boolean) o).booleanValue();
      }

      // All six values are written back unconditionally, so after init the store always holds
      // every parameter key, including ones that started out absent.
      setParm(_cursor, ACKTIMEOUT, new Long(_defMsgAckTimeout));
      setParm(_cursor, HISTTIMEOUT, new Long(_defMsgHistLifetime));
      setParm(_cursor, MSGSEQCHECK, new Boolean(_defMsgSeqCheck));
      setParm(_cursor, POOLMIN, new Integer(_poolMin));
      setParm(_cursor, POOLMAX, new Integer(_poolMax));
      setParm(_cursor, POOLENABLED, new Boolean(_threadPoolEnabled));

      txn.commitTXN();
      // Cleared so that a failure later in init does not try to abort a transaction that has
      // already committed.
      txn = null;

      //start notification event handler
      _notifyHandler = new NotifyHandler();
      _notifyHandler.setDaemon(true);
      _notifyHandler.setName("TS-EventHandler");
      _notifyHandler.start();

      //create well-known endpoints and add producers/consumers back
      //now that everything has been setup
      loadAll();
    } catch (TSException t) {
      // TSExceptions are rethrown as they are; any other Throwable, including FSException,
      // IOException and runtime errors from above, is wrapped.
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {
        }
      }
      throw new TSException(t);
    }
  }

  /**
   * Copies the tree recursively. Plain values are inserted in transactions of about 100 entries,
   * and an open transaction is committed before each child node, which is copied with its own
   * cursor. Any failure returns false; a failed child copy is kept even when a later child copy
   * succeeds.
   */
  private boolean copyFsd(IData orig, IData copy) {
    IDataSharedCursor ocursor = orig.getSharedCursor();
    IDataSharedCursor ccursor = copy.getSharedCursor();
    ITransaction ctxn = null;
    boolean copied = true;
    int insertCount = 0;
    try {
      while (ocursor.hasMoreData()) {
        ocursor.next();
        String key = ocursor.getKey();
        Object value = ocursor.getValue();
        // A child node is copied with its own recursive call. Any batch of plain values still open
        // is committed first, so the new node is inserted outside that batch.
        if (FSData.isDataRef(value)) { //left by FSD
          if (ctxn != null) {
            ctxn.commitTXN();
            ctxn = null;
            insertCount = 0;
          }
          IData c1 = ccursor.insertDataAfter(key);
          // The recursive call comes first in the expression, so later children are still copied
          // after an earlier child fails.
          copied = copyFsd((IData) value, c1) && copied;
        } else { // MemData;
          if (ctxn == null) {
            ctxn = ccursor.startTXN();
            // The copy cursor is moved to the end at the start of each batch, so values keep their
            // original order.
            ccursor.last();
          }
          ccursor.insertAfter(key, value);
          // The post-increment commits when the count read is 101, so a batch holds 102 inserts
          // before the counter returns to 0 and the next insert starts a new transaction.
          if (insertCount++ > 100) {
            ctxn.commitTXN();
            ctxn = null;
            insertCount = 0;
          }
        }
      }
      if (ctxn != null) {
        ctxn.commitTXN();
        ctxn = null;
      }
    } catch (TransactionException ex) {
      ex.printStackTrace();
      copied = false;
    } catch (DataException ex) {
      ex.printStackTrace();
      copied = false;
    }
    // Both cursors are destroyed on success and on failure; the returned flag is the only sign of
    // an error.
    if (ocursor != null) {
      ocursor.destroy();
    }
    if (ccursor != null) {
      ccursor.destroy();
    }
    return copied;
  }

  /**
   * Called only from init's open failure handling. It renames or deletes the file at _prop,
   * creates an empty file in its place and assigns it to _fs; a failed rename, delete or create is
   * logged and thrown.
   */
  private void recreate(boolean rename, String name) throws FSException {
    FSException createException = null;
    //damaged file is renamed or deleted, then re-created empty
    if (rename) {
      Date now = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
      // The timestamp runs from year to millisecond, giving a 17-digit suffix after "damaged" in
      // the same group.
      String renamed = "damaged" + sdf.format(now);
      try {
        FSData.rename(_prop, renamed);
        log(WARNING, LOGMSG_6,
                new String[]{
                          name, renamed
                        }, "Damaged data file renamed. Db:{0} renamed:{1}");
      } catch (FSException ex) {
        log(ERROR, LOGMSG_4,
                new String[]{
                          name, ex.getMessage()
                        }, "Error renaming damaged data file. Db:{0} Error:{1}");
        throw ex;
      }
    } else { //just delete it
      try {
        FSData.delete(_prop);
        log(WARNING, LOGMSG_7,
                new String[]{
                          name
                        }, "Damaged data file deleted. Db:{0}");
      } catch (FSException ex) {
        log(ERROR, LOGMSG_3,
                new String[]{
                          name, ex.getMessage()
                        }, "Error deleting damaged data file. Db:{0} Error:{1}");
        throw ex;
      }
    }
    try {
      _fs = FSData.create(_prop);
    } catch (IOException io) {
      // An IOException is wrapped as an FSException so both kinds of failure share the cleanup,
      // logging and rethrow below.
      createException = new FSException((String) null, (String) null, io);
    } catch (FSException ex) {
      createException = ex;
    }
    if (createException != null) { // unrecoverable
      try {
        FSData.delete(_prop); //if anything partially there
      } catch (FSException ignore) {
      }
      log(ERROR, LOGMSG_5,
              new String[]{
                        name, createException.getMessage()
                      }, "Error re-creating damaged data file. Db:{0} Error:{1}");
      throw createException;
    }
    log(WARNING, LOGMSG_8,
            new String[]{
                      name
                    }, "Damaged data file re-created. Db:{0}");
  }

  @Override
  public boolean isStarted() throws TSException {
    return ((_status == 2) ? true : false);
  }

  @Override
  public void setDefaultProducerListener(IMessageListener l) throws TSException {
    // checkStatus(true) rejects only a closed factory, so the default listeners can be set before
    // start or while stopped.
    checkStatus(true);
    _defProducerListener = l;
  }

  @Override
  public void setDefaultConsumerListener(IMessageListener l) throws TSException {
    checkStatus(true);
    _defConsumerListener = l;
  }

  @Override
  public void setDefaultRejectListener(IRejectedMsgListener l) throws TSException {
    checkStatus(true);
    _defRejectListener = l;
  }

  @Override
  public void setDefaultExceptionListener(IExceptionListener l) throws TSException {
    checkStatus(true);
    _defExceptionListener = l;
  }

  @Override
  public void resetDefaultAckTimeout() throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    try {
      // The in-memory field changes before the store write. A cursor clone is used so the shared
      // _cursor keeps its position, and the clone is destroyed before the commit.
      _defMsgAckTimeout = -1;
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, ACKTIMEOUT, new Long(_defMsgAckTimeout));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void resetDefaultMsgHistLifetime() throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    try {
      _defMsgHistLifetime = -1;
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      // Stores -1, the unset marker; getDefaultMsgHistLifetime returns -1 unchanged.
      setParm(c, HISTTIMEOUT, new Long(_defMsgHistLifetime));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void resetDefaultMsgSeqCheck() throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    try {
      _defMsgSeqCheck = false;
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, MSGSEQCHECK, new Boolean(_defMsgSeqCheck));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void setDefaultAckTimeout(long to) throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    // validateTimeout rejects only negative values, so the setters cannot store -1; only the reset
    // method can.
    validateTimeout(to);
    try {
      //convert to msecs for store
      _defMsgAckTimeout = to;
      // The argument is in seconds and the value is stored in milliseconds; 45 is stored as 45000
      // and returned as 45 by getDefaultAckTimeout.
      if (to > 0) {
        _defMsgAckTimeout *= 1000;
      }
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, ACKTIMEOUT, new Long(_defMsgAckTimeout));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void setDefaultMsgHistLifetime(long life) throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    validateTimeout(life);
    try {
      _defMsgHistLifetime = life;
      if (life > 0) {
        _defMsgHistLifetime *= 1000;
      }
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, HISTTIMEOUT, new Long(_defMsgHistLifetime));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void setTimeoutMgrInterval(int interval) throws TSException {
    // The argument is in seconds. There is no status check here, and adjustDelay posts and then
    // resets the manager's latch so that its wait restarts with the new delay.
    _timeoutMgr.adjustDelay(interval * 1000);
  }

  @Override
  public void setDefaultMsgSeqCheck() throws TSException {
    checkStatus(true);
    ITransaction txn = null;
    IDataSharedCursor c = null;
    try {
      // Only the reset method turns sequence checking off again; this setter takes no argument.
      _defMsgSeqCheck = true;
      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm(c, MSGSEQCHECK, new Boolean(_defMsgSeqCheck));
      c.destroy();
      txn.commitTXN();
    } catch (TSException t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (c != null) {
        c.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public void setThreadPool(ThreadPool pool) throws TSException {
    checkStatus(true);
    // An external pool is used as given. Because _internalPool becomes false, close will not
    // release it, and enableThreadPool turns pooling on.
    _threadPool = pool;
    _internalPool = false;
    enableThreadPool();
  }

  @Override
  public void setThreadPoolMin(int m) throws TSException {
    checkStatus(true);
    // Reuses the timeout check as a non-negative check. Only init writes the pool limits to the
    // store, so a new value stays in memory and matters only when start builds the internal pool.
    validateTimeout(m);
    _poolMin = m;
  }

  @Override
  public void setThreadPoolMax(int m) throws TSException {
    checkStatus(true);
    validateTimeout(m);
    _poolMax = m;
  }

  @Override
  public void enableThreadPool() throws TSException {
    checkStatus(true);
    _threadPoolEnabled = true;
  }

  public int getThreadPoolMin() {
    return _poolMin;
  }

  public int getThreadPoolMax() {
    return _poolMax;
  }

  public boolean isThreadPoolEnabled() {
    return _threadPoolEnabled;
  }

  public PooledThread getPooledThread() {
    // Works only once a pool exists, either built by start with pooling enabled or set through
    // setThreadPool.
    return _threadPool.getThread();
  }

  public IMessageListener getDefaultProducerListener() {
    return _defProducerListener;
  }

  public IMessageListener getDefaultConsumerListener() {
    return _defConsumerListener;
  }

  public IRejectedMsgListener getDefaultRejectListener() {
    return _defRejectListener;
  }

  public IExceptionListener getDefaultExceptionListener() {
    return _defExceptionListener;
  }

  public long getDefaultAckTimeout() {
    // Converts milliseconds back to seconds; zero and -1 are returned unchanged.
    long t = _defMsgAckTimeout;
    if (t > 0) {
      t /= 1000; //stored in msecs
    }
    return t;
  }

  public long getDefaultMsgHistLifetime() {
    long t = _defMsgHistLifetime;
    if (t > 0) {
      t /= 1000; //stored in msecs
    }
    return t;
  }

  public boolean getDefaultMsgSeqCheck() {
    return _defMsgSeqCheck;
  }

  public IDataSharedCursor getRejectCursor() {
    return _rejectCursor;
  }

  @Override
  public void stop() throws TSException {
    // Throws if the factory is already stopped or closed. Resetting the latch makes later
    // checkState callers block until start runs again.
    checkStatus();
    _state.semReset();
    _status = 3;
  }

  @Override
  public void start() throws TSException {
    // Only a factory that is already started is rejected, so a stopped factory can be started
    // again.
    if (_status == 2) {
      String[] parms = {"Factory", ""};
      throw new TSException(EXCP011, parms,
              "{2} {3} is already started.");
    }
    if (_threadPoolEnabled) {
      if (_threadPool == null) {
        // The internal pool is built once, on the first start with pooling enabled; later starts
        // reuse it.
        _threadPool = new ThreadPool(_poolMin, _poolMax, "TransStore");
      }
      //else allow using external pool
    }
    _state.semPost();
    _status = 2;
  }

  @Override
  public void startAll() throws TSException {
    if (_status == 2) {
      String[] parms = {"Factory", ""};
      throw new TSException(EXCP011, parms,
              "{2} {3} is already started.");
    }
    start();
    // The factory is started first so endpoints that check state don't block; then each cached
    // endpoint is started.
    for (int i = 0; i < _endpoints.size(); i++) {
      TSEndPoint ep = (TSEndPoint) _endpoints.elementAt(i);
      ep.startAll();
    }
  }

  @Override
  public void quiesce() throws TSException {
    checkStatus();
    //if already stopped then already quiesced
    if (_status == 3) {
      return;
    }
    try {
      // Resetting the latch first makes new callers of checkState wait. The activity semaphore is
      // then waited on, restored by 1, and stop marks the factory stopped.
      _state.semReset();
      _activityCount.semWait();
      //setup full count and then take 1 down so it will not be dipping negative.
      _activityCount.semIncrBy(1);
      stop();
    } catch (InterruptedException e) {
      throw new TSInterruptedException(EXCP007, null,
              "thread has been interrupted");
    }
  }

  public void checkState() throws TSException {
    try {
      // Blocks until start posts the latch. An interrupt becomes a TSInterruptedException.
      _state.semWait();
    } catch (InterruptedException e) {
      throw new TSInterruptedException(EXCP007, null,
              "thread has been interrupted");
    }
  }

  public IData getStore() {
    return _transientStore;
  }

  public void addEndpoint(IEndPoint endpoint) {
    synchronized (_endpoints) {
      // Duplicates are detected with equals, so adding the same endpoint twice keeps a single
      // entry.
      if (!_endpoints.contains(endpoint)) {
        _endpoints.addElement(endpoint);
      }
    }
  }

  public void removeEndpoint(IEndPoint endpoint) {
    synchronized (_endpoints) {
      _endpoints.removeElement(endpoint);
    }
  }

  private IEndPoint findEndpoint(String id) throws TSException {
    IEndPoint ep = null;
    synchronized (_endpoints) {
      for (int i = 0; i < _endpoints.size(); i++) {
        ep = (IEndPoint) _endpoints.elementAt(i);
        if (id.equals(ep.getId())) {
          break;
        }
        // ep is cleared on each mismatch, so the method returns null when no cached endpoint has
        // the id.
        ep = null;
      }
      return ep;
    }
  }

  /**
   * Builds one TSEndPoint for each endpoint node in the store and discards the reference here. It
   * also adds the current simple queue list to _simpleQueues.
   */
  private void loadAll() throws TSException {
    //load endpoints, which will just cache them and wrapper
    String[] eps = getEndpointList();
    for (int i = 0; i < eps.length; i++) {
      new TSEndPoint(this, eps[i]);
    }
    //load each well-known simple queue
    ISimpleQueue[] qs = getActiveSimpleQueues();
    for (int i = 0; i < qs.length; i++) {
      _simpleQueues.addElement(qs[i]);
    }
    qs = null; //allow gc
  }

  @Override
  public IEndPoint createEndpoint(String id) throws TSException {
    checkStatus();
    // Only the cache is checked for a duplicate id; the node in the store is not consulted here.
    IEndPoint ep = findEndpoint(id);
    if (ep != null) {
      String[] parms = {id};
      throw new TSException(EXCP001, parms,
              "duplicate endpoint id {2}");
    }
    ep = new TSEndPoint(this, id);
    return ep;
  }

  @Override
  public IEndPoint getEndpoint(String id) throws TSException {
    checkStatus();
    // A cache miss falls back to the endpoint list read from the store before a wrapper is built.
    IEndPoint ep = findEndpoint(id); //cached ones ok
    if (ep == null) {
      if (!endpointExists(id)) {
        String[] parms = {id};
        throw new TSException(EXCP002, parms, "endpoint {2} not found.");
      }
      //not cached but present in the store
      ep = new TSEndPoint(this, id);
    }
    return ep;
  }

  @Override
  public IEndPoint[] getActiveEndPoints() throws TSException {
    checkStatus();
    // Returns a snapshot array; later changes to the cache do not show in it.
    IEndPoint[] ep = new IEndPoint[_endpoints.size()];
    _endpoints.copyInto(ep);
    return ep;
  }

  @Override
  public void deleteEndpoint(String id) throws TSException {
    ITransaction txn = null;
    checkStatus();
    TSEndPoint ep = (TSEndPoint) findEndpoint(id);
    if (ep == null) {
      if (!endpointExists(id)) {
        String[] parms = {id};
        throw new TSException(EXCP002, parms, "endpoint {2} not found.");
      }
      ep = new TSEndPoint(this, id);
    }
    // Deletion is refused while the endpoint still reports producers, consumers or pending
    // messages.
    if (!ep.isEmpty()) {
      String[] parms = {id};
      throw new TSException(EXCP003, parms,
              "endpoint {2} can not be deleted " +
                      "it has producers/consumers with active or pending messages.");
    }
    try {
      // The endpoint's node and its rejected-message child are removed in one transaction; the
      // endpoint is closed only after the commit succeeds.
      txn = _cursor.startTXN();
      txn.joinTXN(_rejectCursor);
      if (_cursor.first(id)) {
        _cursor.delete();
      }
      if (_rejectCursor.first(id)) {
        _rejectCursor.delete();
      }
      txn.commitTXN();
      txn = null;
      ep.close();
    } catch (TSException t) {
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public Enumeration endpoints() throws TSException {
    checkStatus();
    // The Enumeration reads the live Vector, so endpoints added or removed while it is in use are
    // visible to it.
    return _endpoints.elements();
  }

  @Override
  public boolean endpointExists(String id) throws TSException {
    boolean rc = false;
    checkStatus();
    if (findEndpoint(id) == null) {
      //not cached has to check startup list
      String[] k = getEndpointList();
      for (int i = 0; i < k.length; i++) {
        if (k[i].equals(id)) {
          rc = true;
          break;
        }
      }
    } else { //success
      rc = true;
    }
    return rc;
  }

  public IDataSharedCursor getSimpleQueueParmCursor() {
    return _simpleQueueParmCursor;
  }

  public IDataSharedCursor getSimpleQueueCursor() {
    return _simpleQueueCursor;
  }

  @Override
  public ISimpleQueue getSimpleQueue(String id) throws TSException {
    ISimpleQueue sq = null;
    // findSimpleQueue also tries to create a wrapper for an id that is not cached, so not found is
    // reported only when that creation throws a TSException.
    sq = findSimpleQueue(id);
    if (sq == null) {
      String[] parms = {id};
      throw new TSException(EXCP013, parms, "SimpleQueue {2} not found.");
    }
    return sq;
  }

  @Override
  public void deleteSimpleQueue(String id) throws TSException {
    ITransaction txn = null;
    IData queueparms = null;
    IDataSharedCursor pc = null;
    TSSimpleQueue sq = null;
    checkStatus();
    try {
      sq = (TSSimpleQueue) findSimpleQueue(id);
      if (sq == null) {
        String[] parms = {id};
        throw new TSException(EXCP013, parms, "SimpleQueue {2} not found.");
      }
      if (!sq.isEmpty()) {
        String[] parms = {id};
        throw new TSException(EXCP014, parms,
                "SimpleQueue {2} can not be deleted " +
                        "it is not empty.");
      }
      // The queue node and its mode entry under the parameter node are deleted in one transaction,
      // with the parameter cursor joined to it.
      txn = _simpleQueueCursor.startTXN();
      //delete the queue node and its rt parms
      if (_simpleQueueCursor.first(id)) {
        _simpleQueueCursor.delete();
      }
      if (_simpleQueueCursor.first(KEY_SIMPLE_QUEUE_PARMS)) {
        queueparms = (IData) _simpleQueueCursor.getValue();
      }
      if (queueparms != null) {
        pc = queueparms.getSharedCursor();
        txn.joinTXN(pc);
        if (pc.first(id)) {
          pc.delete();
        }
        pc.destroy();
      }
      // The queue leaves the cache and is closed before the commit runs.
      removeSimpleQueue(sq);
      sq.close();
      txn.commitTXN();
      txn = null;
    } catch (TSException t) {
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw t;
    } catch (Throwable t) {
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  @Override
  public boolean simpleQueueExists(String id) throws TSException {
    ITransaction txn = null;
    IDataSharedCursor cursor = null;
    boolean rc = false;
    checkStatus();

    try {
      // On a cache miss the store is read through a clone; if the node is present, a wrapper is
      // built with the mode stored for that id.
      if (findSimpleQueue(id) == null) { //not cached has to check the store
        cursor = _simpleQueueCursor.getCursorClone();
        txn = cursor.startTXN();
        rc = cursor.first(id);
        txn.commitTXN();
        txn = null;
        cursor.destroy();
        cursor = null;
        if (rc) { //need creating wrapper now
          int mode = getSimpleQueueMode(id);
          createSimpleQueue(id, mode);
        }
      } else {
        rc = true;
      }
    } catch (Throwable t) {
      if (cursor != null) {
        cursor.destroy();
      }
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
        txn = null;
      }
      // Every failure here, including TSExceptions, is wrapped in a new TSException.
      throw new TSException(t);
    }
    return rc;
  }

  @Override
  public ISimpleQueue[] getActiveSimpleQueues() throws TSException {
    checkStatus();
    // Returns a snapshot copy of the cached queues.
    ISimpleQueue[] sq = new ISimpleQueue[_simpleQueues.size()];
    _simpleQueues.copyInto(sq);
    return sq;
  }

  public void addSimpleQueue(ISimpleQueue simplequeue) {
    synchronized (_simpleQueues) {
      if (!_simpleQueues.contains(simplequeue)) {
        _simpleQueues.addElement(simplequeue);
      }
    }
  }

  public void removeSimpleQueue(ISimpleQueue simplequeue) {
    synchronized (_simpleQueues) {
      _simpleQueues.removeElement(simplequeue);
    }
  }

  private ISimpleQueue findSimpleQueue(String id) throws TSException {
    ISimpleQueue sq = null;
    synchronized (_simpleQueues) {
      for (int i = 0; i < _simpleQueues.size(); i++) {
        sq = (ISimpleQueue) _simpleQueues.elementAt(i);
        if (id.equals(sq.getId())) {
          break;
        }
        sq = null;
      }
    }
    try {
      if (sq == null) {
        // A TSException from building the wrapper is swallowed, and the method returns null.
        sq = createSimpleQueue(id);
      }
    } catch (TSException t) { //no access, just return null
    }
    return sq;
  }

  @Override
  public ISimpleQueue createSimpleQueue(String id, int mode) throws TSException {
    return new TSSimpleQueue(this, id, mode);
  }

  public ISimpleQueue createSimpleQueue(String id) throws TSException {
    return new TSSimpleQueue(this, id);
  }

  private int getSimpleQueueMode(String id) throws TSException {
    IDataSharedCursor pc = null;
    // A queue with no mode entry gets mode 1.
    int mode = 1;
    ITransaction tx = null;
    try {
      pc = _simpleQueueParmCursor.getCursorClone();
      tx = pc.startTXN(); //start
      if (pc.first(id)) {
        // The stored mode must be an Integer, the type the cast expects.
        mode = ((Integer) pc.getValue()).intValue();
      }
      pc.destroy();
      tx.commitTXN();
      tx = null;
    } catch (Throwable t) {
      if (pc != null) {
        pc.destroy();
      }
      if (tx != null) {
        try {
          tx.abortTXN();
        } catch (Throwable ignore) {
        }
      }
      throw new TSException(t);
    }
    return mode;
  }

  @Override
  public void close() throws TSException {
    // A second close throws a plain TSException rather than TSClosedException.
    if (isClosed()) {
      String[] parms = {"", "Factory"};
      throw new TSException(EXCP006, parms,
              "{2} {3} has been closed");
    }
    synchronized (_endpoints) { //safer to close Endpoints vs querying them
      // Always closes the first element, so the loop ends only when each close removes its
      // endpoint from _endpoints.
      while (_endpoints.size() > 0) {
        TSEndPoint ep = (TSEndPoint) _endpoints.elementAt(0);
        ep.close();
      }
      if (_cursor != null) {
        _cursor.destroy();
        _cursor = null;
      }
      _defProducerListener = null;
      _defConsumerListener = null;
      _defRejectListener = null;
      _defExceptionListener = null;
      _endpoints.removeAllElements();
      _timeouts.removeAllElements();
      if (_timeoutMgr != null) {
        // Unlike disableTimeoutMgr, close joins the timeout thread, so no aging is running once
        // this returns; an interrupt during the join is ignored.
        if (_timeoutMgr.isAlive()) {
          _timeoutMgr.shutdown();
          try {
            _timeoutMgr.join();
          } catch (InterruptedException ignore) {
          }
        }
      }
      _timeoutMgr = null;
      if (_txnwrapper != null) {
        _txnwrapper.close();
        _txnwrapper = null;
      }
      //had FSD, call its close
      if (_fs != null) {
        try {
          _fs.close();
        } catch (Exception e) {
        } //eat it for explicit shutdown
        _fs = null;
      }
      // Only a pool built by start is released; a pool passed to setThreadPool is left to its
      // owner.
      if (isThreadPoolEnabled()) {
        //only if constructed it
        if (_threadPool != null && _internalPool) {
          _threadPool.releaseAll();
        }
      }
      //stop thread handler for notifys
      if (_notifyHandler != null) {
        _notifyHandler.shutdown();
        _notifyHandler = null;
      }
      _threadPool = null;
      _transientStore = null;
      // Set while the endpoint lock is held, before the simple queues are closed outside it.
      _status = 4;
    }
    synchronized (_simpleQueues) { //simple queues are closed last
      for (int i = 0; i < _simpleQueues.size(); i++) {
        ISimpleQueue q = ((ISimpleQueue) _simpleQueues.elementAt(i));
        q.close();
      }
      _simpleQueues.removeAllElements();
    }
  }

  @Override
  public boolean isClosed() {
    return ((_status == 4) ? true : false);
  }

  @Override
  public boolean isStopped() {
    return ((_status == 3) ? true : false);
  }

  void checkStatus() throws TSException {
    checkStatus(false);
  }

  //with chkcloseonly only closed status throws exceptions
  void checkStatus(boolean chkcloseonly) throws TSException {
    if (isClosed()) {
      String[] parms = {"", "Factory"};
      throw new TSClosedException(EXCP006, parms,
              "{2} {3} has been closed");
    }
    if (!chkcloseonly) {
      if (isStopped()) {
        String[] parms = {"", "Factory"};
        throw new TSStoppedException(EXCP012, parms,
                "{2} {3} has been stopped");
      }
    }
  }

  public void incrActivity() {
    // Both activity methods lock the semaphore object so the change is applied while holding its
    // monitor.
    synchronized (_activityCount) {
      _activityCount.semDecrBy(1);
    }
  }

  public void decrActivity() {
    synchronized (_activityCount) {
      _activityCount.semPost();
    }
  }

  public void registerTimeout(TSMessageStore ms) {
    synchronized (_timeouts) {
      // TimeOutManager picks up a registration at its next cycle, when it clones this list.
      _timeouts.addElement(ms);
    }
  }

  public void unregisterTimeout(TSMessageStore ms) {
    synchronized (_timeouts) {
      _timeouts.removeElement(ms);
    }
  }

  @Override
  public String[] getEndpointList() throws TSException {
    Vector epids = new Vector();
    String[] ids = null;
    ITransaction txn = null;
    checkStatus();
    try {
      IDataSharedCursor c = _cursor.getCursorClone();
      txn = c.startTXN();
      // Only IData children count as endpoints. Parameter values such as acktimeout are Long,
      // Boolean or Integer and fail the instanceof test; for example, a store holding acktimeout,
      // the rejected node, the queue root and an IData named orders yields just orders.
      while (c.next()) {
        String key = c.getKey();
        Object value = c.getValue();
        //skip the reject msg store and simple queue root
        if (value instanceof IData && !key.equals(REJECTED) && !key.equals(KEY_SIMPLE_QUEUE_ROOT)) {
          epids.addElement(key);
        }
      }
      c.destroy();
      txn.commitTXN();
      txn = null;
      ids = new String[epids.size()];
      epids.copyInto(ids);
      epids.removeAllElements();
      return ids;
    } catch (Throwable t) { //restart will fail
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ex) {
        }
      }
      throw new TSException(t);
    }
  }

  public void validateTimeout(long to) throws TSException {
    // Only negative values are rejected; zero is accepted.
    if (to < 0) {
      String[] parms = {new Long(to).toString()};
      throw new TSException(EXCP004, parms,
              "invalid timeout value {2}, must be > 0");
    }
  }

  @Override
  protected void finalize() throws IOException {
    try {
      // Closes a factory that was not closed explicitly and swallows any error, so garbage
      // collection never sees an exception from here.
      if (!isClosed()) {
        close();
      }
    } catch (Exception e) {
    }
  }

  public Object getParm(IDataSharedCursor cursor, String key) throws TSException {
    Object o = null;
    try {
      // first(key) moves the cursor onto the key, and the value is null when the key is absent.
      // The caller owns any transaction.
      if (cursor.first(key)) {
        o = cursor.getValue();
      }
      return o;
    } catch (Exception e) {
      throw new TSException(e);
    }
  }

  //handle transaction in caller
  public void setParm(IDataSharedCursor cursor, String key,
                      Object value) throws TSException {
    try {
      // An existing entry is updated in place; otherwise a new entry is inserted after the
      // cursor's current position.
      if (cursor.first(key)) {
        cursor.setValue(value);
      } else {
        cursor.insertAfter(key, value);
      }
    } catch (Exception e) {
      throw new TSException(e);
    }
  }

  @Override
  public void disableTimeoutMgr() throws TSException {
    if (_timeoutMgr != null) {
      if (_timeoutMgr.isAlive()) {
        // Signals shutdown without joining, so the old thread may still be finishing a cycle after
        // this returns.
        _timeoutMgr.shutdown();
      }
    }
    _timeoutMgr = null;
  }

  @Override
  public void enableTimeoutMgr() throws TSException {
    // Creates a thread only when none exists, so calling it twice leaves a single running manager.
    if (_timeoutMgr == null) {
      _timeoutMgr = new TimeOutManager();
      _timeoutMgr.setDaemon(true);
      _timeoutMgr.setName("TS-TimeoutMgr");
      _timeoutMgr.start();
    }
  }

  private static void log(int level, int minorCode, String[] parms, String dfltMsg) {
    if (_logPrd != null) {
      _logPrd.logEntry(LOG_BUNDLE, _logComponentId, _logMajorCode, minorCode,
              level, dfltMsg, parms, LOG_NOMAJORINKEY);
    } else {
      // Without a journal producer, the default message is formatted with MessageFormat, so {0}
      // and {1} are replaced by the parameters in order.
      System.out.println(MessageFormat.format(dfltMsg, (Object[]) parms));
    }
  }

  public void registerNotify(Object object, INotifyListener listener) throws TSException {
    _notifyHandler.registerNotify(object, listener);
  }

  public void notifyEvent(Object object) throws TSException {
    _notifyHandler.notifyEvent(object);
  }


  /**
   * Keeps one listener per watched object and at most one pending event per object. Dispatching an
   * event removes the listener's registration, so a listener must register again to hear about the
   * next event.
   */
  class NotifyHandler extends Thread {
    private HashMap _registered = new HashMap();
    private Vector _notifyEvents = new Vector();
    private LatchedSemaphore _notifyLock = new LatchedSemaphore();
    private boolean _done = false;

    void registerNotify(Object object, INotifyListener listener) throws TSException {
      synchronized (_registered) {
        _registered.put(object, listener);
        //fire off an event if msg waiting
        if (object instanceof IMessageStore) {
          if (((IMessageStore) object).getMsgStoreSize() > 0) {
            notifyEvent(object);
          }
        } else if (object instanceof ISimpleQueue) {
          if (((ISimpleQueue) object).size() > 0) {
            notifyEvent(object);
          }
        } else {
          //unsupported object type, nothing to trigger an event
          unregisterNotify(object);
        }
      }
    }

    Object unregisterNotify(Object object) {
      Object o = null;
      synchronized (_registered) {
        o = _registered.get(object);
        _registered.remove(object);
      }
      return o;
    }

    void notifyEvent(Object object) throws TSException {
      synchronized (_notifyEvents) {
        // An object that already has a pending event is not added again, so repeated notifications
        // before dispatch produce one event.
        if (!_notifyEvents.contains(object)) {
          _notifyEvents.addElement(object);
          _notifyLock.semPost();
        }
      }
    }

    void shutdown() {
      _done = true;
      interrupt();
      _notifyLock.semPost(); //wake any blocked threads
    }

    @Override
    public void run() {
      while (!_done) {
        try {
          while (_notifyEvents.size() > 0) {
            INotifyListener listener = null;
            Object o = null;
            synchronized (_notifyEvents) {
              // Events are taken from the end of the Vector, so the most recently queued object is
              // handled first.
              o = _notifyEvents.lastElement();
              _notifyEvents.removeElement(o);
            }
            listener = (INotifyListener) unregisterNotify(o);
            if (o instanceof IMessageStore) {
              if (listener != null) {
                // The listener is called only if the object still holds data when the event is
                // dispatched; otherwise the registration is dropped without a call.
                if (((IMessageStore) o).getMsgStoreSize() > 0) {
                  listener.handleEvent(o);
                }
              }
            } else if (o instanceof ISimpleQueue) {
              if (listener != null) {
                if (((ISimpleQueue) o).size() > 0) {
                  listener.handleEvent(o);
                }
              }
            }
            if (_done) {
              break;
            }
          }
          // Waits on the latch that notifyEvent posts and shutdown also posts. Throwables from
          // listeners or the wait are swallowed, so the loop keeps running until _done is set.
          _notifyLock.semWaitReset();
        } catch (Throwable t) {
        }
      }
    }
  }

  class TimeOutManager extends Thread {
    private boolean _done = false;
    /**
     * Default aging interval of 30000 ms, which setTimeoutMgrInterval can change.
     */
    private static final long DEF_DELAY = 30000;
    private long _delay = DEF_DELAY;
    private LatchedSemaphore _toLock = new LatchedSemaphore();

    public TimeOutManager() {
      super();
      _done = false;
      _delay = DEF_DELAY;
    }

    @Override
    public void run() {
      Vector stores;
      String id;

      if (isClosed()) {
        return;
      }
      while (!_done && !isClosed()) {
        try {
          // The delay is cast to int for the wait, and an interrupt from shutdown ends the thread.
          _toLock.semWait((int) _delay); //wakes on signal or when interval expires
        } catch (InterruptedException e) {
          _done = true;
          break;
        }
        if (_done) {
          break;
        }
        stores = new Vector();
        id = null;
        synchronized (_timeouts) {
          // The clone lets stores register or unregister while this cycle ages its own copy.
          stores = (Vector) _timeouts.clone();
        }
        try {
          while (stores.size() > 0) {
            //top down while enumerating
            int idx = stores.size() - 1;
            TSMessageStore ms = (TSMessageStore) stores.elementAt(idx);
            // The returned id resumes aging in the same store on the next call, and null moves on
            // to the previous store. For example, a store returning "m7" is called again with "m7"
            // until it returns null and is removed.
            id = ms.ageMessageStore(id, 100);
            if (id == null) { //done with this store
              stores.removeElementAt(idx);
            }
          }
        } catch (Exception e) {
          //a msg store can be deleted while it is being aged
        }
      } //itr store
    }

    public void shutdown() {
      // Only the first call acts. It sets the flag, interrupts the thread and posts the latch so a
      // waiting run loop wakes up.
      if (!_done) {
        _done = true;
        interrupt();
        _toLock.semPost(); //wake from wait to notify done
      }
    }

    public void adjustDelay(long delay) {
      // The new delay is stored first, so the wait that follows uses it once the latch is posted
      // and reset.
      _delay = delay;
      _toLock.semPost();
      _toLock.semReset();
    }
  }
}
