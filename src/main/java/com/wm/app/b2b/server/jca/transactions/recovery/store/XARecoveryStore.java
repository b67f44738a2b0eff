package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.SCCLogManager;
import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.XAPersistenceException;
import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.app.b2b.server.util.data.ehcache.EhcacheData;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.store.TSException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.driver.data.fs.FSExceptionWarning;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.data.TxnData;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds the XA recovery information.
 */
public class XARecoveryStore {
	/**
	 * Persistent storage of transaction records
	 */
	private XARecoveryPersistence _activePersist = null;

	/**
	 * Whether the role of RecoveryPersistence is to handle active transactions
	 */
	private static boolean gUseActiveStore = true;

	/**
	 * Area name for active transactions
	 */
	public static final String KEY_ACTIVE_TRANSACTIONS = "ACTIVE";

	/**
	 * Area name for moved transactions
	 */
	public static final String KEY_UNRESOLVED_TRANSACTIONS = "UNRESOLVED";

	/**
	 * Actions taken when the store cannot be opened cleanly.
	 */
	public static final String RENAME = "rename";
	public static final String DELETE = "delete";
	public static final String FAIL = "fail";
	public static final String CONTINUE = "continue";

	/**
	 * Current state of the store: 1 initial, 2 started, 3 stopped, 4 closed
	 */
	private byte _status = 1;

	/**
	 * In-memory reference to the file system
	 */
	private FSData _fs;

	/**
	 * Transactional view of the underlying store
	 */
	private IData _transientStore;
	private TxnData _txnwrapper;

	/**
	 * We remember the properties used to create this store
	 */
	private Properties _prop;

	/**
	 * Cursor into the persistent storage
	 */
	private IDataSharedCursor _cursor;

	/**
	 * Cursors for active and moved transactions
	 */
	private IDataSharedCursor _activeTXCursor;
	private IDataSharedCursor _unrsolvedTXCursor;

	/**
	 * Producer for journal log entries
	 */
	private static  JournalLogProducer _logPrd = null;

	/**
	 * Whether to roll back when writing to the store fails
	 */
	public static final String PROP_RB_ON_WRITE_FAILURE = "watt.server.jca.transaction.rollbackOnWriteFailure";
	private static boolean gRollbackOnWriteFailure = true;

	/**
	 * Whether to write anything to persistent storage
	 */
	public static final String PROP_WRITE_RECOVERY_RECORD = "watt.server.jca.transaction.writeRecoveryRecord";
	private static boolean gWriteRecoveryRecord = true;

	// bytes per megabyte
	private static final int MEG = 1024 * 1024;

	// logging levels
	private static final int CRITICAL   = 0;
	private static final int ERROR      = 1;
	private static final int WARNING    = 2;
	private static final int DEBUG      = 4;
	private static final int DEBUG1     = 5;
	private static final int DEBUG2     = 6;
	private static final boolean _debug = false;

	/**
	 * Shared instance returned by getInstance
	 */
	private static XARecoveryStore _recoveryStore = null;

	/**
	 * Not created publicly.
	 * Uses the default store properties.
	 */
	private XARecoveryStore() throws XARecoveryException {
		init(getDefaultStoreProperties());
	}

	/**
	 * Gets the shared instance, creating it if needed
	 */
	public static XARecoveryStore getInstance() throws XARecoveryException {
		// Not synchronized: two threads calling this at once on first use may each build a store,
		// and only the last assignment is kept.
		if (_recoveryStore == null) {
			_recoveryStore = new XARecoveryStore();
		}
		return _recoveryStore;
	}

	/**
	 * Create and initialize the XA Store. This will create the FSData
	 * store as well as any runtime data structures that are needed.
	 */
	public static XARecoveryStore create(Properties prop) throws XARecoveryException {
		return new XARecoveryStore(prop);
	}

	/**
	 * Creates a store with the given properties
	 */
	private XARecoveryStore(Properties prop) throws XARecoveryException  {
		init(prop);
	}

	/**
	 * Reads the configuration flags and returns the configured store properties
	 */
	private static Properties getDefaultStoreProperties() throws XARecoveryException {
		// Both flags are refreshed from the server configuration before the store properties are
		// read, so a changed setting takes effect on the next init.
		getRollbackOnWriteFailure();
		getWriteRecoveryRecord();
		Configurator.init();
		return Configurator.getXAStoreProps();
	}

	/**
	 * Replaces the shared instance with a store built from the default properties
	 */
	public static void init() throws XARecoveryException {
		// Unlike getInstance, this always builds a new store and replaces the shared one without
		// closing the previous instance.
		try {
			Properties storeProps = getDefaultStoreProperties();
			_recoveryStore = new XARecoveryStore(storeProps);
			log(DEBUG, 93, new String[0]);
		} catch(Exception e) {
			log(CRITICAL, 94, new Object[] {e});
			throw new XARecoveryException(TranBundle.class, TranBundle.UNABLE_TO_INIT_XASTORE, "", e.toString());
		}
	}

	/**
	 * Full initializer
	 */
	private void init(Properties prop) throws XARecoveryException {
		// initDB runs before createFSData so _activePersist is ready before any record call routes
		// to it.
		initDB();

		// The log producer is created before the store is opened; until then log() drops messages
		// because _logPrd is null.
		_logPrd = new SCCLogManager().createProducer();

		createFSData(prop); // fail on exception

		ITransaction txn = null;
		IDataSharedCursor c = null;
		try
		{
			// A clone is used so the shared _cursor keeps its position; the clone is destroyed
			// before commit on success and before abort on failure.
			c = _cursor.getCursorClone();
			txn = c.startTXN();

			IData activeTransactions = null;
			IData unresolvedTransactions = null;

			// Both areas are created on first start and found again on later starts; their shared
			// cursors are kept for the life of the store.
			if(c.first(KEY_ACTIVE_TRANSACTIONS)) {
				activeTransactions = (IData)c.getValue();
			} else {
				activeTransactions = c.insertDataAfter(KEY_ACTIVE_TRANSACTIONS);
			}

			_activeTXCursor = activeTransactions.getSharedCursor();

			if(c.first(KEY_UNRESOLVED_TRANSACTIONS)) {
				unresolvedTransactions = (IData)c.getValue();
			} else {
				unresolvedTransactions = c.insertDataAfter(KEY_UNRESOLVED_TRANSACTIONS);
			}

			_unrsolvedTXCursor = unresolvedTransactions.getSharedCursor();
			c.destroy();
			txn.commitTXN();
		} catch (Throwable e) {
			if (c != null) {
				c.destroy();
			}
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception e1)
				{}
			}
			throw new XARecoveryException(e);
		}
		return;
	}

	/**
	 * Initialize the persistent storage based on the server
	 * configuration
	 */
	private void initDB() {
		// If the linear file cannot be set up, gUseActiveStore is turned off for the whole class,
		// so every later store also keeps active transactions in the IData store.
		if (gUseActiveStore) {
			try {
				_activePersist = XARecoveryLinearFile.init();
			} catch (Exception ex) {
				String msg = "Unable to initialize file system for XA Transaction Logging - " +
				             "switching to default FSData implementation: " + ex;
				JournalLogger.logError(990, 0x79, new String[] { msg });

				// switch to use standard filesystem
				gUseActiveStore = false;
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Opens or creates the underlying store, resizing it if the
	 * configured size differs
	 */
	protected void createFSData(Properties prop) throws XARecoveryException
	{
		ITransaction txn = null;

		String failOpen = XARecoveryStore.FAIL;
		String warnOpen = XARecoveryStore.FAIL;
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

		final String COPY = "copy";
		final String RESIZE = "resize";

		_prop = prop; // copy a reference for later

		// if ehcacheIDataEnabled is true, we should open the cache data
		// if it is false, we should open a FSData file
		String storeType = Server.getIDataPersistentStoreType();
		boolean ehcacheIDataEnabled = false;
		if (storeType.equals("ehcache")) {
			ehcacheIDataEnabled = true;
		}

		// With the ehcache store type no file store is opened, so the rename, delete and resize
		// handling below never applies and fsdata.dbName must be set.
		if (ehcacheIDataEnabled) {
			// open the cache
			IData data = null;
			String cacheName = prop.getProperty("fsdata.dbName");
			if(cacheName == null || cacheName.length() == 0)
				throw new XARecoveryException("fsdata.dbName");

			try
			{
				data = EhcacheData.create(cacheName);
			} catch (Throwable e) {
				throw new XARecoveryException(e);
			}

			_txnwrapper = TxnData.create(data);
			_transientStore = _txnwrapper.getData();

			if(_transientStore == null)
			{
				log(CRITICAL, 95, new String[0]);
				throw new XARecoveryException(TranBundle.class, TranBundle.INIT_XASTORE_NULL, "");
			}

			_cursor = _transientStore.getSharedCursor();
			_status = 2;
			return;
		}

		try
		{
			if (_prop != null)
			{
				failOpen   = _prop.getProperty("failonopen",   XARecoveryStore.FAIL);
				warnOpen   = _prop.getProperty("warnonopen",   XARecoveryStore.FAIL);
				fsDbName   = _prop.getProperty("fsdata.dbName", "DefaultXAStore");
				fsDbGroup  = _prop.getProperty("fsdata.dbGroup", "XAStore");
				fsDbSize   = Integer.parseInt(_prop.getProperty("fsdata.dbSize", "-1"));
				fsDbNumObj = Integer.parseInt(_prop.getProperty("fsdata.numObjects", "-1"));
			}

			String fsDb = fsDbGroup + File.separator + fsDbName;
			String copyFsDb = fsDbGroup + File.separator + COPY + fsDbName;
			String resizeFsDb = fsDbGroup + File.separator + RESIZE + fsDbName;

			// Properties built with a parent default fall back to _prop for every key except the
			// overridden database name, so the copy and resize stores share the original's group
			// and settings.
			Properties resizeProp = new Properties(_prop);
			resizeProp.setProperty("fsdata.dbName", RESIZE + fsDbName);

			Properties copyProp = new Properties(_prop);
			copyProp.setProperty("fsdata.dbName", COPY + fsDbName);

			// check whether the store exists
			try {exists = FSData.checkDataDevices(prop);}
	                catch(FSException ex){log(ERROR, 70, new String[] {fsDb, ex.getMessage()});}

			// A missing store with a copy present means an earlier resize stopped between its two
			// renames, so the copy is restored as the original.
			if(!exists)
			{
	        		// See if we need to rollback a resize operation
				if (FSData.checkDataDevices(copyProp)) {
					try {
						FSData.rename(copyProp, fsDbName);
	        				exists = true; // we have now replaced the original
						log(WARNING, 71, new String[] {fsDb});
					} catch (FSException ex) {
						// we have to give up now
						log(ERROR, 72, new String[] {fsDb, ex.getMessage()});
						throw ex;
					}
				}
			}

			if (!exists)
			{
				try
				{
					_fs = FSData.create(_prop);
				} catch (IOException ex) {
					// A partly created store is deleted so the next start does not find a
					// half-built store and try to open it.
					try {FSData.delete(_prop);} catch (FSException e){}
					throw ex;
				} catch (FSException ex) {
					try {FSData.delete(_prop);} catch (FSException e){}
					throw ex;
				}
			}
			else
			{
				try
				{
					_fs = FSData.open(_prop);
				}
				catch(FSExceptionWarning ex)
				{
					// CONTINUE is honoured only for warnings; on the failure paths below it falls
					// through to rethrow.
					if (warnOpen.equals(CONTINUE))
					{
						log(WARNING, 73, new String[] {fsDb, ex.getMessage()});
						_fs = FSData.open(_prop);
					}
					else if (warnOpen.equals(RENAME))
					{
						// After recreate, _fs is a new empty store, so all recorded transactions
						// in the old one are no longer seen by this instance.
						recreate(true, fsDb);
					}
					else if (warnOpen.equals(DELETE))
					{
						recreate(false, fsDb);
					}
					else
					{
						log(ERROR, 74, new String[] {fsDb, ex.getMessage()});
						throw ex;
					}
				}
				catch(FSException ex)
				{
					if (failOpen.equals(RENAME))
					{
						recreate(true, fsDb);
					}
					else if (failOpen.equals(DELETE))
					{
						recreate(false, fsDb);
					}
					else
					{
						log(ERROR, 75, new String[] {fsDb, ex.getMessage()});
						throw ex;
					}
				}
				catch(IOException ex)
				{
					if (failOpen.equals(RENAME))
					{
						recreate(true, fsDb);
					}
					else if (failOpen.equals(DELETE))
					{
						recreate(false, fsDb);
					}
					else
					{
						log(ERROR, 75, new String[] {fsDb, ex.getMessage()});
						throw ex;
					}
				}
			}

			initSize = _fs.getInitialSize()/MEG;
			initEntries = _fs.getInitialEntries();

			// When doing a resize, we copy the original file into a temp file
			// up to the size of the new file.  Then, if something happens during
			// the rename operations, this temp file (in it's entirety) can be
			// copied back to the new file.
			//
			if(((fsDbSize > 0) && (fsDbSize != initSize)) || ((fsDbNumObj > 0) && (fsDbNumObj != initEntries)))
			{
				log(WARNING, 76, new String[] {fsDb});

				// tempExists starts true, so if the check throws, a delete of the resize store is
				// still attempted.
				try {tempExists = FSData.checkDataDevices(resizeProp);}
	        			catch(FSException ex){log(ERROR, 70, new String[] {resizeFsDb, ex.getMessage()});}

				if (tempExists)
				{
					try
					{
						FSData.delete(resizeProp);
					}
					catch (FSException ex)
					{
						log(ERROR, 77, new String[] {resizeFsDb, ex.getMessage()});
					}
				}

				try
				{
					resizedFsd = FSData.create(resizeProp);
				}
		      	catch (IOException ex)
		      	{
		      		try {FSData.delete(resizeProp);} catch (FSException e){}
		      		log(ERROR, 78, new String[] {resizeFsDb, ex.getMessage()});
		      	}
		      	catch (FSException ex)
		      	{
		      		try {FSData.delete(resizeProp);} catch (FSException e){}
		      		log(ERROR, 78, new String[] {resizeFsDb, ex.getMessage()});
		      	}

				// If the resize store could not be created, the error is only logged and the
				// original store stays open at its old size.
				if (resizedFsd != null)
	      		{
					// copy orig file (_fs) to resized file and close orig file
					copied = copyFsd(_fs.getData(), resizedFsd.getData());
					if (copied)
					{
						try
						{
							_fs.close();
						}
						catch(FSException ex)
						{
							log(ERROR, 79, new String[] {fsDb, ex.getMessage()});
							throw ex;
						}
						try
						{
							resizedFsd.close();
						}
						catch (FSException ex)
						{
							log(ERROR, 80, new String[] {resizeFsDb, ex.getMessage()});
							throw ex;
						}
						try
						{
							// remove a leftover copy, then rename the original file to the copy name
							try
							{
								if (FSData.checkDataDevices(copyProp))
								{
									// delete file that already has copy*  name
									FSData.delete(copyProp);
								}
							}
							catch (Exception ex)
							{
								log(ERROR, 81, new String[] {copyFsDb, ex.getMessage()});
							}
							try
							{
			      				// The original is renamed to the copy name before the resized
			      				// store takes its place, so at every moment one of the two holds
			      				// the data; on the next start an absent original with a present
			      				// copy triggers the rename back.
			      				FSData.rename(_prop, COPY + fsDbName);
							}
							catch(FSException ex)
							{
								log(ERROR, 82, new String[] {fsDb, ex.getMessage()});
			      				try
			      				{
			      					FSData.delete(resizeProp);
			      				}
			      				catch (FSException ex2)
			      				{
			      					log(ERROR, 77, new String[] {resizeFsDb, ex2.getMessage()});
			      				}
			      				throw ex;
			      			}
							// rename resized file to primary file name
							try
							{
			      				FSData.rename(resizeProp, fsDbName);
			      				log(WARNING, 83, new String[] {fsDb});
							}
							catch(FSException ex2)
							{
			      				log(ERROR, 84, new String[] {resizeFsDb, ex2.getMessage()});
			      				// If the resized store cannot take the primary name, the original
			      				// is renamed back from the copy so the store is not left without
			      				// its data.
			      				try {FSData.rename(copyProp, fsDbName);}
			      				catch (FSException ex)
			      				{
			      					log(CRITICAL, 85, new String[] {fsDb, ex.getMessage()});
			      				}
							}
						}
						catch(FSException ex)
						{
							log(ERROR, 82, new String[] {fsDb, ex.getMessage()});
						}
						try
						{
							// The store is reopened under the primary name whichever store now
							// holds it; the copy is deleted only after that open succeeds.
							_fs = FSData.open(_prop);
							try
							{
			      				FSData.delete(copyProp);
							}
							catch(FSException ex)
							{
								log(ERROR, 81, new String[] {fsDb, ex.getMessage()});
							}
						}
						catch(Exception ex)
						{
							throw ex;
						}
					}
					else
					{
						log(ERROR, 86, new String[] {fsDb});
			      		try
			      		{
				   			resizedFsd.close();
				   			FSData.delete(resizeProp);
			      		}
			      		catch (FSException ex)
			      		{
			      			log(ERROR, 77, new String[] {resizeFsDb, ex.getMessage()});
			      		}
			      	}
				}
		   }
			   _txnwrapper = TxnData.create(_fs.getData());
				_transientStore = _txnwrapper.getData();

				if(_transientStore == null)
				{
					log(CRITICAL, 95, new String[0]);
					throw new XARecoveryException(TranBundle.class, TranBundle.INIT_XASTORE_NULL, "");
				}

				_cursor = _transientStore.getSharedCursor();
				_status = 2;
		}
		catch (XARecoveryException e)
		{
			if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
			throw e;
		}
		catch (Throwable e)
		{
			if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
			throw new XARecoveryException(e);
		}
	}

	/**
	 * Copy the contents of an FSData file to another
	 */
	private boolean copyFsd(IData orig, IData copy)
	{
		IDataSharedCursor ocursor = orig.getSharedCursor();
		IDataSharedCursor ccursor = copy.getSharedCursor();
		ITransaction ctxn = null;
		boolean copied = true;

		// this value is to limit the number of inserts within a transaction
		int insertCount = 0;

		try
		{
			while(ocursor.hasMoreData())
			{
				ocursor.next();
				String key = ocursor.getKey();
				Object value = ocursor.getValue();

				if(FSData.isDataRef(value))
				{
					// An open batch is committed before recursing, because the nested copy writes
					// through its own cursor and must not run inside this batch's transaction.
					if(ctxn != null) {
						ctxn.commitTXN();
						ctxn = null;
						insertCount = 0;
					}
					IData c1 = ccursor.insertDataAfter(key);
					// A failure in any nested copy marks the whole copy as failed.
					if (!copyFsd((IData)value, c1)) {
						copied = false;
					}
				}
				else
				{
					if(ctxn == null)
					{
						ctxn = ccursor.startTXN();
						// Each new batch moves to the last entry first so inserts append and keep
						// the original key order.
						ccursor.last();
					}
					ccursor.insertAfter(key, value);

					// now we need to check if we should commit
					if(insertCount++ > 100) {
						ctxn.commitTXN();
						ctxn = null;
						insertCount = 0;
					}
				}
			}
			if(ctxn != null)
			{
				ctxn.commitTXN();
				ctxn = null;
			}
		}
		catch(TransactionException ex) {copied = false;}
		catch(DataException ex){copied = false;}

		if (ocursor != null) {ocursor.destroy();}
		if (ccursor != null) {ccursor.destroy();}

		return copied;
	}

	/**
	 * Used if the database is found to be corrupted.
	 */
	private void recreate(boolean rename, String name) throws FSException
	{
		FSException createException = null;

		if (rename)
		{
			// keep a backup copy of the corrupted database under a new name
			Date now = new Date();
			// Millisecond timestamp keeps each damaged backup name distinct, e.g. two failures in
			// one second still get different names.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
			String renamed = "damaged" + sdf.format(now);
			try
			{
				FSData.rename(_prop, renamed);
				log(WARNING, 87, new String[] {name, renamed});
			}
			catch(FSException ex2)
			{
				log(ERROR, 88, new String[] {name, ex2.getMessage()});
				throw ex2;
			}
		}
		else
		{
			try
			{
				FSData.delete(_prop);
				log(WARNING, 89, new String[] {name});
			}
			catch(FSException ex2)
			{
				log(ERROR, 90, new String[] {name, ex2.getMessage()});
				throw ex2;
			}
		}

		try
		{
      		_fs = FSData.create(_prop);
      	}
      	catch (IOException io)
   	  	{
      		createException = new FSException((String)null, (String)null, io);
      	}
      	catch (FSException ex2)
      	{
      		createException = ex2;
		}

		// A failed create is cleaned up with a delete so a broken store is not left under the
		// primary name; an IOException is wrapped so callers see only FSException.
		if (createException != null)
      	{
         	try
         	{
         		FSData.delete(_prop);
         	}
         	catch(FSException ex2){}
         	log(ERROR, 91, new String[] {name, createException.getMessage()});
         throw createException;
      	}

      	log(WARNING, 92, new String[] {name});
	}


	/**
	 * Whether this class is started and ready
	 */
	public boolean isStarted() throws XARecoveryException {
		return _status == 2;
	}

	/**
	 * The transactional store backing this instance.
	 */
	public IData getStore()	{
		return _transientStore;
	}

	/**
	 * Shuts down the XA Store by closing the shared instance.
	 */
	public static void shutdown(){
		try	{
			// getInstance creates a store if none exists, so shutdown before any use opens a store
			// only to close it.
			XARecoveryStore currentStore = XARecoveryStore.getInstance();
			if (currentStore != null) {
				currentStore.close();
			}
		} catch (XARecoveryException xar) {
			log(1, 112, new String[]{xar.getMessage()});
		}
		log(DEBUG, 103, new String[0]);
	}

	/**
	 * Closes these stores and clear everything
	 */
	public void close() {
		// The closed check is outside the lock, so two concurrent calls can both enter; the null
		// checks inside keep the second pass from destroying resources twice.
		if (isClosed()) return;
		synchronized (this) {
			if (_activePersist != null) {
				try {
					_activePersist.destroy();
				}
				catch (XAPersistenceException e) {
					// _activePersist is cleared only when destroy fails; after a successful
					// destroy the reference stays set.
					_activePersist = null;
				}
			}
			if (_cursor != null) {
				_cursor.destroy();
				_cursor = null;
			}
			if (_activeTXCursor != null) {
				_activeTXCursor.destroy();
				_activeTXCursor = null;
			}
			if (_unrsolvedTXCursor != null) {
				_unrsolvedTXCursor.destroy();
				_unrsolvedTXCursor = null;
			}
			if (_txnwrapper != null) {
				_txnwrapper.close();
				_txnwrapper = null;
			}
			if (_fs != null) {
				try	{_fs.close();} catch (Exception e) {}
				_fs = null;
			}
			_transientStore = null;
			_status = 4;
		}
	}

	/**
	 * Returns whether the store is closed.
	 */
	public boolean isClosed() {
		return _status == 4;
	}

	/**
	 * Returns whether the FS is stopped.
	 */
	public boolean isStopped() {
		return _status == 3;
	}

	/**
	 * Closes the data handle if it is not already closed.
	 */
	@Override
	protected void finalize() throws IOException {
		try {
			if (!isClosed()) {
				close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Accessor to an object stored in the cursor by the key.
	 */
	public Object getParm(IDataSharedCursor cursor, String key) throws XARecoveryException{
			Object o = null;
		try {
			if(cursor.first(key)) {
				o = cursor.getValue();
			}
				   return o;
		} catch (Exception e) {
			throw new XARecoveryException(e);
		}
	}

	/**
	 * Sets an object into the cursor by the key and value.
	 */
	public void setParm(IDataSharedCursor cursor, String key, Object value) throws XARecoveryException {
		try {
			if(cursor.first(key)) {
				cursor.setValue(value);
			} else {
				cursor.insertAfter(key, value);
			}
		} catch (Exception e) {
			throw new XARecoveryException(e);
		}
	}

	/**
	 * Helper to log using the journaling log.
	 */
	private static void log(int level, int minorCode, Object[] parms) {
		if (_logPrd != null) {
			_logPrd.logEntry("com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle", "SCC", 121, minorCode, level, "", parms);
		}
	}

	/**
	 * Inserts a new row in the Recovery Store for storing the record of
	 * an XA Transaction. This is only called when an XA Transaction starts.
	 *
	 * @param xid - The String representing the XA Transaction.
	 * @param xaResources - The String[] representing the resource managers.
	 * @param area String specifying the name of the table the transaction
	 * record should be stored in.  Possible values are KEY_ACTIVE_TRANSACTIONS
	 * or KEY_UNRESOLVED_TRANSACTIONS
	 * @throws XARecoveryException -
	 */
	public void storeStartTX(String xid, String[] xaResources, String area) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return;
		if(xid == null) return;
		// Active-area records go to the linear file when it is in use; all other areas, or all
		// areas once it is off, go to the IData store.
		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			storeStartActiveTX(xid, xaResources);
		} else {
			Vector list = new Vector();
			// Null entries in the array are dropped; a null array is stored as an empty list.
			if(xaResources == null) {
				storeStartTX(xid, list, area);
				return;
			}

			for (int i=0; i<xaResources.length; i++) {
				if (xaResources[i] != null) {
					list.add(xaResources[i]);
				}
			}
			storeStartTX(xid, list, area);
		}
	}

	/**
	 * Inserts a new row in the Recovery Store for storing the record of
	 * an XA Transaction. This is only called when an XA Transaction starts.
	 *
	 * @param xid - The String representing the XA Transaction.
	 * @param xaResources - The Vector representing the resource managers.
	 * @param area String specifying the name of the table the transaction
	 * record should be stored in.
	 * @throws XARecoveryException -
	 */
	public void storeStartTX(String xid, Vector xaResources, String area)throws XARecoveryException {
		// if this is turned off, do nothing.
		if(!gWriteRecoveryRecord) return;
		if(xid == null) return;
		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			storeStartActiveTX(xid, xaResources);
		} else {
			log(DEBUG2, 96, new String[] {xid});
			ITransaction txn = null;
			IDataSharedCursor c = null;
			try {
				c = getCorrectCursor(area);

				txn = c.startTXN();

				// A duplicate xid aborts the write so an existing record is never overwritten.
				if(c.first(xid)) {
					//server is trying to write a duplicate xid.  This is a programmer error.
					log(DEBUG1, 99, new String[]{xid});
										throw new XARecoveryException(TranBundle.class, TranBundle.DUP_XID_START,"", xid);
				}

							IData xidHolder = IDataFactory.create();
				IDataCursor xid_c = xidHolder.getCursor();
				IDataUtil.put(xid_c, "XID", xid);
				IDataUtil.put(xid_c, "XARESOURCES", xaResources);

				// initial global status is the start status
				Vector glbTxLog = new Vector();
				// The record starts with a list holding the single status 8, which is also the
				// start status written to the linear file.
				glbTxLog.add(String.valueOf(8));
				IDataUtil.put(xid_c, "GBL_TX_STATUS", glbTxLog);

				xid_c.destroy();

				c.insertAfter(xid, xidHolder);

				c.destroy();
				txn.commitTXN();
			} catch (XARecoveryException e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw e;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		}
	}

	/**
	 * Adds record of a new active transaction
	 *
	 * @param xid String representing the external XID identifying the
	 * transaction
	 * @param xaResources The String[] representing the resource managers.
	 * @throws XARecoveryException
	 */
	private void storeStartActiveTX(String xid, String[] xaResources) throws XARecoveryException {
		if (_activePersist == null) return;
		try {
			_activePersist.insertRecords(xid, xaResources, 8);
		} catch (XAPersistenceException ex) {
			throw new XARecoveryException(ex);
		}

	}

	/**
	 * Adds record of a new active transaction
	 *
	 * @param xid String representing the external XID identifying the
	 * transaction
	 * @param xaResources The Vector containing String resource managers.
	 * @throws XARecoveryException
	 */
	private void storeStartActiveTX(String xid, Vector xaResources) throws XARecoveryException {
		String[] xaResourceArray = null;
		// An empty or null vector is passed on as a null array, not an empty one.
		if (xaResources != null && xaResources.size() > 0) {
			xaResourceArray = (String[]) xaResources.toArray(new String[0]);
		}

		storeStartActiveTX(xid, xaResourceArray);
	}

	/**
	 * Updates the global status of a stored transaction.
	 */
	public void storeGlobalTXStatus(String xid, int status, String area) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return;
		if(xid == null) return;

		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			// update record of an active transaction
			try
			{
				// No null check on _activePersist here, unlike the insert and erase paths; the
				// resulting exception is wrapped.
				_activePersist.updateRecord(xid, status);
			}
			catch (Throwable e) {
				throw new XARecoveryException(e);
			}
		} else {
			log(DEBUG2, 97, new String[] {ITXStatus.constantToString(status), xid});
			ITransaction txn = null;
			IDataSharedCursor c = null;
			try {
				c = getCorrectCursor(area);
				txn = c.startTXN();

				if(!c.first(xid)) {
					//we can't update a status for an XID that we don't know about.   Programmer error.
					log(DEBUG1, 98, new String[] { xid, ITXStatus.constantToString(status)});
					throw new XARecoveryException(TranBundle.class, TranBundle.XID_NOT_FOUND, "", new Object[] {ITXStatus.constantToString(status), xid});
				}

				IData xidRec = (IData)c.getValue();
				XATransactionRecord xatr = new XATransactionRecord(xidRec);
				xatr.setGlobalTXStatus(status);

				c.setValue(xatr.getAsData());
				c.destroy();
				txn.commitTXN();
			} catch (XARecoveryException e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw e;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		}
	}

	/**
	 * Updates the status of one resource of a stored transaction.
	 */
	public void storeResourceTXStatus(String xid, String xaresource, int status, String area) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return;
		if(xid == null || xaresource == null) return;
		// For the active area with the linear file in use, resource status is not recorded at all.
		if (!gUseActiveStore || !KEY_ACTIVE_TRANSACTIONS.equals(area)) {

			ITransaction txn = null;
			IDataSharedCursor c = null;
			try {

				c = getCorrectCursor(area);
				txn = c.startTXN();

				if(!c.first(xid)) {
					log(DEBUG1,101, new String[]{xid, xaresource, ITXStatus.constantToString(status)});
					throw new XARecoveryException(TranBundle.class, TranBundle.DUP_XID_RESOURCE_UPDT, "", new Object[] {ITXStatus.constantToString(status), xaresource, xid});
				}

				IData xidRec = (IData)c.getValue();
				XATransactionRecord xatr = new XATransactionRecord(xidRec);
				xatr.setResourceTXStatus(xaresource, status);

				c.setValue(xatr.getAsData());
				c.destroy();
				txn.commitTXN();
			} catch (XARecoveryException e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw e;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		}
	}

	/**
	 * Marks a transaction as ended and erases its record.
	 */
	public void storeEndTX(String xid, String area) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return;
		// Status 11 is written before the erase only in the IData store; the linear file record is
		// just deleted.
		if (!gUseActiveStore || !KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			storeGlobalTXStatus(xid, 11, area);
		}
		eraseTX(xid, area);
	}

	/**
	 * Erases an XA record from the Recovery Store.
	 */
	public void eraseTX(String xid, String area) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return;

		if (!gUseActiveStore || !KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			log(DEBUG2, 102, new String[] {xid});
			ITransaction txn = null;
			IDataSharedCursor c = null;
			try {

				c = getCorrectCursor(area);

				txn = c.startTXN();
				// A missing xid is not an error; the transaction still commits so erase can be
				// called more than once.
				if(c.first(xid)) {
					c.delete();
					c.destroy();
					txn.commitTXN();
				} else {
					c.destroy();
					txn.commitTXN();
				}
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		} else {
			eraseActiveTX(xid);
		}
	}

	/**
	 * Removes a record of an active transaction
	 *
	 * @param xid String representing the external XID identifying the
	 * transaction
	 * @throws XARecoveryException
	 */
	private void eraseActiveTX(String xid) throws XARecoveryException {
		if (_activePersist == null) return;
		try {
			_activePersist.deleteRecords(xid);
		} catch (XAPersistenceException ex) {
			throw new XARecoveryException(ex);
		}
	}

	/**
	 * Returns the ids of all current records in the recovery store.
	 * @param type String specifying the name of the table from which the
	 * records should be read.  Possible values are KEY_ACTIVE_TRANSACTIONS
	 * or KEY_UNRESOLVED_TRANSACTIONS.
	 * @return the record ids.
	 */
	public String[] getCurrentTransactionIds(String type) throws TSException {
		if(!gWriteRecoveryRecord) return null;

		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(type)) {
			return getCurrentActiveTransactionIds();
		} else {
			IDataSharedCursor c = null;
			ITransaction txn = null;
			try {
				Vector tempV = new Vector();

				c = getCorrectCursor(type);
				txn= c.startTXN();

				// Reading inside a transaction gives a consistent list of keys for this area.
				while(c.next()) {
					tempV.add(c.getKey());
				}

				String[] xidList = new String[tempV.size()];
				tempV.copyInto(xidList);

				c.destroy();
				txn.commitTXN();

				return xidList;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new TSException(e);
			}
		}
	}

	private String[] getCurrentActiveTransactionIds() throws TSException {
		if (_activePersist == null) return new String[0];

		try {
			return _activePersist.readXids();
		} catch (XAPersistenceException ex) {
			throw new TSException(ex);
		}
	}

	/**
	 * Returns all the current records in the recovery store.
	 * @param type String specifying the name of the table from which the
	 * records should be read.  Possible values are KEY_ACTIVE_TRANSACTIONS
	 * or KEY_UNRESOLVED_TRANSACTIONS.
	 * @return the records.
	 */
	public XATransactionRecord[] getCurrentTransactionRecords(String type) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return null;

		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(type)) {
			return getCurrentActiveTransactionRecords();
		} else {
			IDataSharedCursor c = null;
			ITransaction txn = null;
			try {
				Vector tempV = new Vector();

				c = getCorrectCursor(type);
				txn = c.startTXN();

				while(c.next()) {
					Object record = c.getValue();
					tempV.add(new XATransactionRecord((IData)record));
				}

				XATransactionRecord[] xidRecords = new XATransactionRecord[tempV.size()];
				tempV.copyInto(xidRecords);

				c.destroy();
				txn.commitTXN();

				return xidRecords;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		}
	}

	private XATransactionRecord[] getCurrentActiveTransactionRecords() throws XARecoveryException {
		if (_activePersist == null) return new XATransactionRecord[0];

		try {
			return _activePersist.readAllRecords();
		} catch (XAPersistenceException ex) {
			throw new XARecoveryException(ex);
		}
	}

	/**
	 * Returns the record of a transaction, or null if it is not stored.
	 */
	public XATransactionRecord getTransactionRecord(String xid, String type) throws XARecoveryException {

		if(!gWriteRecoveryRecord) return null;

		// Null or empty xid returns null, so getGlobalTXStatus and the other callers that
		// dereference the result throw NullPointerException in that case.
		if(xid == null || xid.length() < 1) return null;

		if (gUseActiveStore && KEY_ACTIVE_TRANSACTIONS.equals(type)) {
			return getActiveTransactionRecord(xid);
		} else {
			XATransactionRecord xatr = null;

			IDataSharedCursor c = null;
			ITransaction txn = null;
			try {
				c = getCorrectCursor(type);
				txn = c.startTXN();

				if(c.first(xid)) {
					IData tranData = (IData)c.getValue();
					if(tranData != null)
			 			xatr = new XATransactionRecord(tranData);
				}

				c.destroy();
				txn.commitTXN();
				return xatr;
			} catch (Throwable e) {
				if(c != null) c.destroy();
				if(txn != null) try { txn.abortTXN(); } catch (Exception e1) { }
				throw new XARecoveryException(e);
			}
		}

	}

	/**
	 * Returns a record for an active transaction, or null if no such
	 * transaction is present in the recovery store
	 * @param xid String representing the external XID identifying the
	 * transaction
	 * @return a record for an active transaction
	 * @throws XARecoveryException
	 */
	private XATransactionRecord getActiveTransactionRecord(String xid) throws XARecoveryException {
		if (_activePersist == null) return null;

		try {
			return _activePersist.readRecord(xid);
		} catch (XAPersistenceException ex) {
			throw new XARecoveryException(ex);
		}
	}

	/**
	 * Returns the global status of a stored transaction.
	 */
	public int getGlobalTXStatus(String xid, String type) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return -1;
	    // A missing record gives null here and the next call throws NullPointerException rather
	    // than a recovery exception.
	    XATransactionRecord xatr = getTransactionRecord(xid, type);
	    return xatr.getGlobalTXStatus();
	}

	/**
	 * Returns the status of one resource of a stored transaction.
	 */
	public int getResourceTXStatus(String xid, String xaresource, String type) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return -1;
		XATransactionRecord xatr = getTransactionRecord(xid, type);
		return xatr.getResourceTXStatus(xaresource);
	}

	/**
	 * Returns the resources taking part in a stored transaction.
	 */
	public HashMap getParticipatingResources(String xid, String type) throws XARecoveryException {
		if(!gWriteRecoveryRecord) return null;
		XATransactionRecord xatr = getTransactionRecord(xid, type);
		return xatr.getParticipatingResources();
	}

	/**
	 * Moves a record from the active transactions to the
	 * unresolved transactions.
	 *
	 * @param xar XATransactionRecord
	 * @throws XARecoveryException
	 */
	public void storeAsUnresolved(XATransactionRecord xar) throws XARecoveryException {
		if (!gWriteRecoveryRecord) return;

		if (gUseActiveStore) {
			// an active transaction store should be used
			moveActiveDBToUnresolved(xar);
		} else {
			// moving between IData stores in current implementation
			moveActiveToUnresolved(xar);
		}
	}

	/**
	 * Delete from active transactions IData cache and insert
	 * into IData store of unresolved transactions
	 *
	 * @param xar	The record of the XA Transaction.
	 * @throws XARecoveryException -
	 */
	private void moveActiveToUnresolved(XATransactionRecord xar) throws XARecoveryException {
		ITransaction txn = null;
		IDataSharedCursor c = null;
		IDataSharedCursor unresolvedCr = null;
		try {
			c = _activeTXCursor.getCursorClone();
			unresolvedCr = _unrsolvedTXCursor.getCursorClone();
			txn = unresolvedCr.startTXN();
			// both cursors take part in the same transaction
			txn.joinTXN(c);
			String xid = xar.getXid();
			if (unresolvedCr.first(xid)) {
				//server is trying to write a duplicate xid.	This is a programmer error.
				log(DEBUG1,99, new String[]{xid});
				throw new XARecoveryException(TranBundle.class, TranBundle.DUP_XID_START,"", xid);
			}
			unresolvedCr.insertAfter(xid, xar.getAsData());

			// delete xid from active transactions
			if (c.first(xid)) {
				c.delete();
			}

			unresolvedCr.destroy();
			c.destroy();
			txn.commitTXN();
		} catch(Throwable e) {
			if ( c != null) c.destroy();
			if ( unresolvedCr != null) unresolvedCr.destroy();
			if ( txn != null )
				try {
					txn.abortTXN();
				} catch(Exception e1) {}
			throw new XARecoveryException(e);
		}
	}

	/**
	 * Move transaction record from the persistent storage of
	 * active transactions to IData store of unresolved
	 * transactions
	 *
	 * @param xar XATransactionRecord
	 * @throws XARecoveryException
	 */
	private void moveActiveDBToUnresolved(XATransactionRecord xar) throws XARecoveryException {
		ITransaction txn = null;
		IDataSharedCursor unresolvedCr = null;

		try {
			unresolvedCr = _unrsolvedTXCursor.getCursorClone();
			txn = unresolvedCr.startTXN();
			String xid = xar.getXid();
			if (unresolvedCr.first(xid)) {
				//server is trying to write a duplicate xid.  This is a programmer error.
				log(DEBUG1, 99, new String[]{xid});
				throw new XARecoveryException(TranBundle.class, TranBundle.DUP_XID_START,"", xid);
			}
			unresolvedCr.insertAfter(xid, xar.getAsData());
			unresolvedCr.destroy();
			// The unresolved insert commits before the linear-file delete, so a failing delete
			// leaves the record in both places rather than in neither.
			txn.commitTXN();

			// delete xid from active transactions
			_activePersist.deleteRecords(xid);
		} catch (XAPersistenceException ex) {
			throw new XARecoveryException(ex);
		} catch(Throwable e) {
			if ( unresolvedCr != null) unresolvedCr.destroy();
			if ( txn != null )
				try {
					txn.abortTXN();
				} catch(Exception e1) {}
			throw new XARecoveryException(e);
		}
	}

  public static void setRollbackOnWriteFailure(boolean b)
  {
    Config.setProperty(PROP_RB_ON_WRITE_FAILURE, String.valueOf(b));
    gRollbackOnWriteFailure = b;
  }

  public static boolean rollbackOnWriteFailure()
  {
    return gRollbackOnWriteFailure;
  }

  public static boolean getRollbackOnWriteFailure()
  {
    // Config.getProperty takes the default first and the key second here, so an unset property
    // reads as "true"; Boolean parses any value other than "true" (case ignored) as false, so a
    // misspelt setting turns the flag off.
    String t = Config.getProperty("true", PROP_RB_ON_WRITE_FAILURE);
    gRollbackOnWriteFailure = new Boolean(t).booleanValue();
    return gRollbackOnWriteFailure;
  }

  public static void setWriteRecoveryRecord(boolean b)
  {
    Config.setProperty(PROP_WRITE_RECOVERY_RECORD, String.valueOf(b));
    gWriteRecoveryRecord = b;
  }

  public static boolean getWriteRecoveryRecord()
  {
    // Same argument order as the rollback flag: default first, then key; any value other than
    // "true" disables every write and read of recovery records, and the read methods then return
    // null or -1.
    String t = Config.getProperty("true", PROP_WRITE_RECOVERY_RECORD);
    gWriteRecoveryRecord = new Boolean(t).booleanValue();
    return gWriteRecoveryRecord;
  }

  public static boolean writeRecoveryRecord()
  {
    return gWriteRecoveryRecord;
  }

	/**
	 * Get a cursor to the table that corresponds to the area.
	 * @param area String specifying the table name
	 * @return An IDataSharedCursor to the table.
	 * @throws DataException
	 */
	private IDataSharedCursor getCorrectCursor(String area) throws DataException {
		IDataSharedCursor c = null;

		// Any other area name returns null, and the callers then fail with a NullPointerException
		// wrapped in their own exception type.
		if(KEY_ACTIVE_TRANSACTIONS.equals(area)) {
			c = _activeTXCursor.getCursorClone();
		} else if(KEY_UNRESOLVED_TRANSACTIONS.equals(area)) {
			c = _unrsolvedTXCursor.getCursorClone();
		}

		return c;
	}

}
