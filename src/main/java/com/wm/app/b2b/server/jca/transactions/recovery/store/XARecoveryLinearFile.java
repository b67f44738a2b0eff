/*
 * Stores XA transaction recovery state as append-only text logs in one directory, through a single
 * shared instance that owns a pool of log files. Each write asks the pool for the file that owns
 * the xid, or the current file for a new xid. It holds that file's lock under the xid while
 * appending one line, then returns the lock. Reads take a lock on every file under a fresh READ
 * name, replay each file's lines and gather the transactions still pending. An xid-to-file map
 * keeps all lines for one xid in one file, and files with no pending xids are deleted at startup
 * and when the pool rotates to a new file.
 */
package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.XAPersistenceException;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <code>XARecoveryLinearFile</code> is the implementation for
 * {@link com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence XARecoveryPeristence} interface
 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence
 */
public class XARecoveryLinearFile implements XARecoveryPersistence {

	/**
	 * Handle to the underlying FilePool
	 */
	private SimpleFilePool _filePool = null;
	/**
	 * Static and shared by every read call; each call raises it to build a distinct lock holder
	 * name such as READ1, READ2, READ3.
	 */
	private static int READ_COUNTER = 0;
	private static XARecoveryLinearFile xaRecovery = null;

	/**
	 * Building the pool scans the log directory, deletes files with nothing pending and opens a
	 * fresh file, so construction can fail with XAPersistenceException.
	 */
	private XARecoveryLinearFile() throws XAPersistenceException {
		_filePool = new SimpleFilePool();
	}

	/**
	 * Initialize the object
	 */
	public static XARecoveryLinearFile init() throws XAPersistenceException {
		// Checked again inside the class lock so that concurrent first callers build the pool only
		// once.
		if (xaRecovery == null) {
			synchronized (XARecoveryLinearFile.class) {
				if (xaRecovery == null)
					xaRecovery = new XARecoveryLinearFile();
			}
		}
		return xaRecovery;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#destroy()
	 */
	public void destroy() throws XAPersistenceException {
		// Files that still hold pending transactions are closed but kept on disk for the next
		// start.
		_filePool.destroy();
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#deleteRecords(java.lang.String)
	 */
	public void deleteRecords( String id ) throws XAPersistenceException {
		// get the file entry responsible for the xid.
		PooledFileEntry pfe = null;
		try {
			// Takes the WRITE lock on the file that owns this xid; if allocation throws, pfe stays
			// null when the finally block runs.
			pfe = _filePool.writeAllocate( id );
			// A status-11 line makes the replay in readAllRecords drop this xid from the pending
			// results.
			pfe.updateRecord( id, 11 );
			// Once an entry's xid list is empty, the next rotation in writeAllocate may delete its
			// file.
			pfe.release( id );
		}
		catch ( XAPersistenceException e ) {
			String message = "XARRecoveryLinearFile.deleteRecords: Exception"
				+ " before releasing the lock for xid=" + id
				+ ". Exception:" + e.getMessage();
			JournalLogger.logWarning(
					990,
					121,
					message );
			throw e;
		}
		finally {
			// The lock is released first, then the xid-to-file mapping is dropped, so a later call
			// with the same id is placed in the current file.
			_filePool.returnWriteAllocate( id, pfe );
			_filePool.returnWriteFileConnection( pfe, id );
		}
	}

	/**
	 * Gets the pooled file entry for the xid and inserts the
	 * transaction records into it.
	 */
	public void insertRecords(
			String id,
			String[] resources,
			int state ) throws XAPersistenceException {
		PooledFileEntry pfe = null;
		try {
			pfe = _filePool.writeAllocate( id );
			// Appends one line holding the state, the id and all resources, and adds the id to the
			// entry's pending list.
			pfe.insertRecords( id, resources, state );
		}
		catch ( XAPersistenceException e ) {
			String message = "XARRecoveryLinearFile.insertRecords: Exception"
				+ " before releasing the lock for xid=" + id
				+ ". Exception:" + e.getMessage();
			JournalLogger.logWarning(
					990,
					121,
					message );
			throw e;
		}
		finally {
			// The xid-to-file mapping is kept, so later updates for this id land in the same file.
			_filePool.returnWriteAllocate( id, pfe );
		}
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#updateRecord(java.lang.String, int)
	 */
	public void updateRecord(String id, int state) throws XAPersistenceException {
		PooledFileEntry pfe = null;
		try {
			pfe = _filePool.writeAllocate( id );
			// State 11 also removes the xid from the entry's list but, unlike deleteRecords,
			// leaves the xid-to-file mapping in place.
			pfe.updateRecord( id, state );
			if(state == 11)
				pfe.release(id);
		}
		catch ( XAPersistenceException e ) {
			String message = "XARRecoveryLinearFile.updateRecord: Exception"
				+ " before releasing the lock for id=" + id
				+ ". Exception:" + e.getMessage();
			JournalLogger.logWarning(
					990,
					121,
					message );
			throw e;
		}
		finally {
			_filePool.returnWriteAllocate( id, pfe );
		}
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#readAllRecords()
	 */
	public XATransactionRecord[] readAllRecords()
	throws XAPersistenceException {
		List<XATransactionRecord> recordsLst = new ArrayList<XATransactionRecord>();
		// A fresh holder name keeps this read's locks apart from those of any concurrent read.
		String dummyReadTxnID = getDummyTxnIDForRead();
		// Locks every file in pool order; each READ request waits while that file's lock has any
		// holder.
		PooledFileEntry pfes[] = _filePool.readAllocate(dummyReadTxnID);
		for (PooledFileEntry pfe:pfes) {
			try {
				XATransactionRecord[] recs = pfe.readAllRecords();
				if (recs != null) {
					for (XATransactionRecord rec:recs) {
						recordsLst.add(rec);
					}
				}
			}
			catch (XAPersistenceException e) {
				String message = "XARRecoveryLinearFile.readAllRecords: Exception"
					+ " while reading all records."
					+ " Exception:" + e.getMessage();
				JournalLogger.logWarning(
						990,
						121,
						message );
				// Returns every lock on failure; release ignores names that are not holders, so
				// entries already returned are no-ops.
				for (PooledFileEntry p:pfes) {
					_filePool.returnReadAllocate(dummyReadTxnID, p);
				}
				throw e;
			}
			finally {
				_filePool.returnReadAllocate(dummyReadTxnID, pfe);
			}
		}
		// Yields null rather than an empty array when no file has pending records.
		XATransactionRecord[] recordsReturn = null;
		if (recordsLst.size() != 0)
			recordsReturn = recordsLst.toArray(new XATransactionRecord[recordsLst.size()]);
		return recordsReturn;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#readRecord(java.lang.String)
	 */
	public XATransactionRecord readRecord(String xid)
	throws XAPersistenceException {
		String dummyReadTxnID = getDummyTxnIDForRead();
		PooledFileEntry pfes[] = _filePool.readAllocate(dummyReadTxnID);
		XATransactionRecord rec = null;
		boolean recordFetched = false;
		for (PooledFileEntry pfe:pfes) {
			try {
				// After a match, later files are not read, but the loop continues so that each
				// entry's lock is still returned.
				if (!recordFetched) {
					rec = pfe.readRecord(xid);
				}
			}
			catch (XAPersistenceException e) {
				String message = "XARRecoveryLinearFile.readRecord: Exception"
					+ " while reading record with xid=" + xid + " from pfe instance" + pfe._fileName
					+ ". Exception:" + e.getMessage();
				JournalLogger.logWarning(
						990,
						121,
						message );
				for (PooledFileEntry p:pfes) {
					_filePool.returnReadAllocate(dummyReadTxnID, p);
				}
				throw e;
			}
			finally {
				// every allocated entry holds a read lock that must be returned
				_filePool.returnReadAllocate(dummyReadTxnID, pfe);
			}
			if (rec != null) {
				recordFetched = true;
			}
		}
		// The record from the first file in pool order that has it, or null.
		return rec;
	}

	/* (non-Javadoc)
	 * @see com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryPersistence#readXids()
	 */
	public String[] readXids()
	throws XAPersistenceException {
		String dummyReadTxnID = getDummyTxnIDForRead();
		List<String> recordsLst = new ArrayList<String>();
		PooledFileEntry pfes[] = _filePool.readAllocate(dummyReadTxnID);
		for (PooledFileEntry pfe:pfes) {
			XATransactionRecord[] recs = new XATransactionRecord[0];
			try {
				recs = pfe.readAllRecords();
			}
			catch (XAPersistenceException e) {
				String message = "XARRecoveryLinearFile.readXids: Exception"
					+ " while reading all xids."
					+ " Exception: " + e.getMessage();
				JournalLogger.logWarning(
						990,
						121,
						message );
				for (PooledFileEntry p:pfes) {
					_filePool.returnReadAllocate(dummyReadTxnID, p);
				}
				throw e;
			}
			finally {
				_filePool.returnReadAllocate(dummyReadTxnID, pfe);
			}
			if (recs != null) {
				for (XATransactionRecord rec:recs) {
					recordsLst.add(rec.getXid());
				}
			}
		}
		String[] recordsReturn = null;
		if (recordsLst.size() != 0)
			recordsReturn = recordsLst.toArray(new String[recordsLst.size()]);
		return recordsReturn;
	}

	/**
	 * Synchronized on the instance so increments of the static counter do not race.
	 */
	private synchronized String getDummyTxnIDForRead() {
		READ_COUNTER++;
		return "READ" + READ_COUNTER;
	}


	/**
	 * <code>SimpleFilePool</code> represents a simple file pool
	 */
	private class SimpleFilePool{
		private final String PROPERTY_KEY_TXNS_PER_FILE = "watt.server.transaction.xastore.maxTxnPerFile";
		/** number of txns logged per file */
		int _numTxnsLogged = 0;
		final int MAX_TXNS = 2000;

		/**
		 * Internal data structure to hold the PooledFileEntry objects.
		 * Writes of new transaction records go to the current file;
		 * reads go through all the entries in the pool sequentially.
		 */
		List<PooledFileEntry> pool = new ArrayList<PooledFileEntry>();

		/**
		 * Holds one lock object per file, with xids or READ names as holders.
		 */
		LockManager lMgr = new LockManager();
		/**
		 * The file that receives every xid not yet mapped to a file.
		 */
		PooledFileEntry _currentFile = null;

		/** directory in which log files are stored for the XA txns */
		private File _dir;
		/** map to keep track of the xid and the file to which it is logged */
		private Map<String, PooledFileEntry> txnFileMap ;

		/**
		 * @throws XAPersistenceException
		 */
		SimpleFilePool()
		throws XAPersistenceException {
			// Log files live in a logs folder under the default store group directory.
			_dir = new File(Configurator.getDefaultStoreDBGroup() + File.separator + "logs");

			txnFileMap = new ConcurrentHashMap<String, PooledFileEntry>();
			if(!_dir.exists()){
				File parentDir = null;
				// With no parent path, the directory is rebuilt under the server home directory
				// instead.
				if(_dir.getParent() != null){
					parentDir = new File(_dir.getParent());
				}
				else {
					_dir = new File(Server.getHomeDir() + File.separator + Configurator.getDefaultStoreDBGroup() + File.separator + "logs");
					parentDir = new File(Server.getHomeDir() + File.separator + Configurator.getDefaultStoreDBGroup());
				}
				if(!parentDir.exists()){
					boolean parentDirCreated = parentDir.mkdir();
					if(!parentDirCreated){
						throw new XAPersistenceException("Directory for log files not created. ");
					}
				}
				boolean dirCreated = _dir.mkdir();
				if(!dirCreated){
					throw new XAPersistenceException("Directory for log files not created.");
				}
			}
			// Every file already in the directory is opened as a pool entry.
			File[] files = _dir.listFiles();
			if(files != null){
				for(int i=0; i<files.length; i++){
					PooledFileEntry pfeOld = new PooledFileEntry(files[i].getAbsolutePath());
					pool.add(pfeOld);
				}
			}
			// Find if there are existing pending records in each of the files
			// if there are existing records set an array of pending txns to each of the registered file entries
			// keep track of txn --> file in txnFileMap.
			// else delete the file
			String readDummyTxnId = getDummyTxnIDForRead();
			// Locks all entries under one READ name so each file can be replayed before the pool
			// is used.
			PooledFileEntry[] entries = readAllocate(readDummyTxnId);
			for(int i=0; i<entries.length; i++){
				XATransactionRecord[] pendingRecords = entries[i].readAllRecords();
				if(pendingRecords != null && pendingRecords.length > 0){
					List<String> pendingXids = new ArrayList<String>();
					for(int k=0;k<pendingRecords.length;k++){
						pendingXids.add(pendingRecords[k].getXid());
					}
					// Besides setting the pending list, this seeks to the end. A RandomAccessFile
					// opens at offset 0, so new lines would otherwise overwrite old ones.
					entries[i].initialize(pendingXids);
					for(int j=0; j<pendingRecords.length; j++){
						txnFileMap.put(pendingRecords[j].getXid(), entries[i]);
					}
					returnReadAllocate(readDummyTxnId, entries[i]);
				}
				else{
					// delete the file
					entries[i].kill();
					pool.remove(entries[i]);
					returnReadAllocate(readDummyTxnId, entries[i]);
				}
			}
			// create a new file for further write operations
			pool.add(new PooledFileEntry(_dir.getAbsolutePath() + File.separator + "File"+ System.currentTimeMillis() +".dat"));
			_currentFile = pool.get(pool.size()-1);
		}

		/**
		 * Synchronized on the pool, so no file is added or removed while locks are being taken on
		 * all of them.
		 */
		synchronized PooledFileEntry[] readAllocate( String id ) throws XAPersistenceException {
			for(PooledFileEntry pfe: pool){
				lMgr.acquireLock( id, pfe, Lock.LockType.READ );
			}
			return (PooledFileEntry[])pool.toArray( new PooledFileEntry[pool.size()] );
		}

		synchronized PooledFileEntry writeAllocate( String xid ) throws XAPersistenceException {

			// An xid that already has a file keeps using it, so insert and update lines for one
			// transaction stay together.
			PooledFileEntry pfe = txnFileMap.get(xid);

			if(pfe == null){
				// With the default limit of 2000, the counter reaches 2000 after 2000 new xids,
				// and the next new xid triggers rotation.
				if(_numTxnsLogged >= getMaxTransactionsPerFile()){
					String readDummyTxnId = getDummyTxnIDForRead();
					// walk backwards so removing an entry does not skip the next one
					for(int i=pool.size()-1; i>=0;i--){
						pfe = pool.get(i);
						// An entry whose xid list is empty is deleted under a READ lock, which
						// first waits until the lock has no holders.
						if(pfe.getXids().size() == 0){
							lMgr.acquireLock(readDummyTxnId, pfe, Lock.LockType.READ);
							try{
								pfe.kill();
								pool.remove(pfe);
							}catch(XAPersistenceException pe){
								// The entry is dropped from the pool even if closing or deleting
								// it failed.
								pool.remove(pfe);
								JournalLogger.logWarning(990,
												121, "Exception while killing file: " + pfe.getName()
												+ ". Exception:" + pe.getMessage());
							}finally {
								lMgr.releaseLock(readDummyTxnId, pfe);
							}
						}
					}

					_numTxnsLogged = 0;
					_currentFile = new PooledFileEntry(_dir.getAbsolutePath() + File.separator + "File"+ System.currentTimeMillis() +".dat");
					pool.add(_currentFile);
				}
				else{
					_numTxnsLogged++;
				}
				pfe = _currentFile;
			}
			// Recorded before locking so that concurrent calls for this xid resolve to the same
			// file.
			txnFileMap.put(xid, pfe);
			// The WRITE lock is held under the xid until returnWriteAllocate releases it.
			lMgr.acquireLock(xid, pfe, Lock.LockType.WRITE);
			return pfe;
		}

		private int getMaxTransactionsPerFile() {
			int maxTransactionsPerFile;
			// Read on every call, so a changed setting applies at the next rotation check; a value
			// that does not parse as an integer falls back to 2000.
			String maxTxnsPerFile = Config.getProperty(MAX_TXNS + "", PROPERTY_KEY_TXNS_PER_FILE);
			try{
				maxTransactionsPerFile = Integer.parseInt(maxTxnsPerFile);
			}catch(NumberFormatException nfe){
				maxTransactionsPerFile = MAX_TXNS;
				String msg = "Exception setting '" + maxTxnsPerFile
				+ "' for watt.server.transaction.xastore.maxTxnPerFile. Falling back to default value " + MAX_TXNS;
				JournalLogger.logWarning(990, 121, msg);
			}
			return maxTransactionsPerFile;
		}

		void returnReadAllocate(String id, PooledFileEntry pfe ) throws XAPersistenceException {
			lMgr.releaseLock(id, pfe);

		}

		void returnWriteAllocate( String xid, PooledFileEntry pfe ) throws XAPersistenceException {
			lMgr.releaseLock(xid, pfe);
		}

		/**
		 * Forgets which file owns the xid; the file itself stays in the pool.
		 */
		synchronized void returnWriteFileConnection( PooledFileEntry pfe, String xid) throws XAPersistenceException {
			txnFileMap.remove(xid);
		}

		void destroy() throws XAPersistenceException{
			// The timestamp makes this holder name distinct from the counter-based READ names.
			String readDummyTxnId = "READDestroy"+ System.currentTimeMillis();
			PooledFileEntry [] files = readAllocate(readDummyTxnId);
			for(PooledFileEntry fileEntry: files){
				fileEntry.destroy();
				lMgr.releaseLock(readDummyTxnId, fileEntry);
			}
		}
	}

	/**
	 * Wraps one log file with its read and append operations and the list of xids still pending in
	 * it.
	 */
	private class PooledFileEntry{
		private RandomAccessFile _raf;
		private List<String> xids;
		private String _fileName;
		/**
		 * Once set, insertRecords and updateRecord throw instead of writing.
		 */
		boolean _destroyed = false;

		PooledFileEntry( String fileName ) throws XAPersistenceException {
			try {
				// Mode rwd makes each write to the file content reach the storage device
				// synchronously.
				_raf = new RandomAccessFile(fileName, "rwd");
				_fileName = fileName;
				xids = new Vector<String>(5);
			}
			catch (IOException e) {
				throw new XAPersistenceException( e );
			}
		}

		public String getName(){
			return _fileName;
		}

		/**
		 * Deletes the file only when replaying it finds nothing pending; either way the entry is
		 * marked destroyed.
		 */
		public void destroy() throws XAPersistenceException {
			try {
				XATransactionRecord[] records = readAllRecords();
				if(records == null || records.length == 0){
					_raf.close();
					File file = new File(_fileName);
					file.delete();
				}
				else{
					_raf.close();
				}
			}
			catch (IOException e) {
				throw new XAPersistenceException(e);
			}finally{
				_destroyed = true;
			}
		}

		/**
		 * Closes and deletes the file whether or not it still holds records.
		 */
		public void kill() throws XAPersistenceException {
			try {
				_raf.close();
				File file = new File(_fileName);
				file.delete();
			}
			catch (IOException e) {
				throw new XAPersistenceException(e);
			}finally{
				_destroyed = true;
			}
		}

		public List getXids(){
			return xids;
		}

		public void release( String xid ){
			xids.remove(xid);
		}

		public synchronized void insertRecords(
				String id,
				String[] resources,
				int state) throws XAPersistenceException {
			if ( _destroyed ) {
				throw new XAPersistenceException( new Exception( "Pool Destroyed" ) );
			}
			// The line has the form state token, space, id, space, then the resources separated by
			// single spaces, ending in a newline.
			StringBuilder logStrBuilder = new StringBuilder();
			logStrBuilder.append(ITXStatus.constantToString(state)).append(' ')
				.append( id ).append( ' ' );
			for (int i = 0; i < resources.length; i++) {
				if (i != resources.length - 1) {
					logStrBuilder.append( resources[i] ).append( ' ' );
				}
				else {
					logStrBuilder.append( resources[i] );
				}
			}
			logStrBuilder.append( '\n' );
			try{
				// writeChars writes two bytes per char, high byte first, which matches the
				// big-endian CharBuffer view used in readAllRecords.
				_raf.writeChars( logStrBuilder.toString() );
				xids.add(id);
			}catch(IOException e){
				throw new XAPersistenceException(e);
			}
		}

		public synchronized void updateRecord(String id, int state) throws XAPersistenceException {
			if ( _destroyed ) {
				throw new XAPersistenceException( new Exception( "Pool Destroyed" ) );
			}
			StringBuilder logStrBuilder = new StringBuilder();
			logStrBuilder.append(ITXStatus.constantToString(state)).append(' ')
				.append( id ).append( '\n' );
			try {
				// The method already holds this monitor, so this block adds no further exclusion.
				synchronized (this) {
					_raf.writeChars( logStrBuilder.toString() );
				}
			} catch (IOException e) {
				throw new XAPersistenceException(e);
			}
		}

		/**
		 * Replaces the pending list with the xids found by replaying the file.
		 */
		public synchronized void initialize(List<String> xidsPending) throws XAPersistenceException{
			try{
				xids = xidsPending;
				_raf.seek(_raf.length());
			}catch(IOException e){
				throw new XAPersistenceException(e);
			}
		}

		public XATransactionRecord[] readAllRecords() throws XAPersistenceException {
			XATransactionRecord[] records = new XATransactionRecord[0];

			try {
				List<XATransactionRecord> recsLst = new ArrayList<XATransactionRecord>(20);
				Map<String, XATransactionRecord> mapXARecords = new HashMap<String, XATransactionRecord>();
				// The write position is saved and restored at the end, so later appends continue
				// where they were after this read rewinds the shared position.
				long initialState = _raf.getFilePointer();
				_raf.seek( 0 );
				FileChannel fc = _raf.getChannel();
				// Each 1024-byte chunk decodes to 512 chars.
				int length = 1024;
				int res = 1;
				String previousLeftOver = "";
				int beginIndex = 0;
				while(res > 0){
					ByteBuffer byteBuffer = ByteBuffer.allocate(length);
					res = fc.read(byteBuffer);
					byteBuffer.flip();
					CharBuffer cb = byteBuffer.asCharBuffer();
					String recordStr = cb.toString();
					int lastIndexNewLine = recordStr.lastIndexOf("\n");
					String processStr = null;
					if(lastIndexNewLine != -1){
						// Only text up to the last newline in the chunk is parsed, prefixed by the
						// text left over from the previous chunk.
						processStr = previousLeftOver + recordStr.substring(beginIndex,lastIndexNewLine);
						// The leftover begins with the newline itself; the newline tokenizer below
						// skips it.
						previousLeftOver = recordStr.substring(lastIndexNewLine, recordStr.length());
					}else{
						// no line end in this chunk, only the leftover is processed
						processStr = previousLeftOver;
					}

					// At end of file the read returns -1, so continue ends the outer loop.
					if(processStr == null || processStr.equals("")){
						continue;
					}

					StringTokenizer strTokenizer = new StringTokenizer(processStr,"\n");
					while(strTokenizer.hasMoreTokens()){
						int i = 0;
						String token = strTokenizer.nextToken();
						StringTokenizer txnDataTokenizer = new StringTokenizer(token," ");
						String cmd = null;
						String txnID = null;
						XATransactionRecord record = null;
						while (txnDataTokenizer.hasMoreTokens()) {
							// Token 0 is the state token, token 1 is the xid and any later tokens
							// are resources.
							if(i == 0){
								cmd = txnDataTokenizer.nextToken();
							}
							else if(i==1){
								txnID = txnDataTokenizer.nextToken();
								// A status-8 line starts a fresh record for the xid, replacing any
								// earlier one.
								if(cmd.equals(ITXStatus.constantToString(8))){
									record = new XATransactionRecord(txnID);
									record.setGlobalTXStatus(8);
									mapXARecords.put(txnID, record);
								}
								else if(cmd.equals(ITXStatus.constantToString(1))){
									record = (XATransactionRecord)mapXARecords.get(txnID);
									record.setGlobalTXStatus(1);
								}
								else if(cmd.equals(ITXStatus.constantToString(11))){
									record = (XATransactionRecord)mapXARecords.get(txnID);
									if(record != null){
										record.setGlobalTXStatus(11);
									}
								}
							}
							else{
								String resource = txnDataTokenizer.nextToken();
								// A resource joins the record already in the map, so it must
								// follow a status-8 token on this line or an earlier one.
								record = (XATransactionRecord)mapXARecords.get(txnID);
								record.addXAResource(resource);
							}
							i++;
						}
						// A record that reached status 11 is no longer pending and leaves the
						// result.
						if(record != null && record.getGlobalTXStatus() == 11){
							mapXARecords.remove(txnID);
						}
					}
				}
				if(mapXARecords.size() > 0){
					records = mapXARecords.values().toArray(new XATransactionRecord[mapXARecords.size()]);
				}
				_raf.seek(initialState);
			}
			catch ( IOException e ) {
				throw new XAPersistenceException(e);
			}
			return records;
		}

		public XATransactionRecord readRecord(
				String xid) throws XAPersistenceException {
			XATransactionRecord recordRet = null;
			XATransactionRecord[] records = readAllRecords();
			// readAllRecords returns an empty array, not null, when nothing is pending, so this
			// loop needs no null check.
			for(XATransactionRecord record: records){
				if(record.getXid().equals(xid)){
					recordRet = record;
					break;
				}
			}
			return recordRet;
		}

		public String[] readXids() throws XAPersistenceException {
			List<String> xidLst = null;
			String[] retVal = null;
			XATransactionRecord[] records = readAllRecords();
			if(records != null){
				xidLst = new ArrayList<String>(3);
				for(XATransactionRecord record: records){
					xidLst.add(record.getXid());
				}
			}
			if(xidLst != null)
				retVal = xidLst.toArray(new String[xidLst.size()]);
			return retVal;
		}
	}

	private class LockManager{
		Map<PooledFileEntry, Lock> lockMap = new HashMap<PooledFileEntry, Lock>();

		void acquireLock(String txnId, PooledFileEntry pfe, Lock.LockType lockType){
			// Creates the lock for an entry on first use; the check is repeated inside the
			// manager's monitor so only one Lock is stored per entry.
			Lock lockObj = (Lock)lockMap.get(pfe);
			if(lockObj == null){
				synchronized(this){
					lockObj = (Lock)lockMap.get(pfe);
					if(lockObj == null){
						lockObj = new Lock();
						lockMap.put(pfe, lockObj);
					}
				}
			}
			lockObj.acquire(txnId,lockType);
		}

		void releaseLock(String txnId, PooledFileEntry pfe){
			// Expects acquireLock to have run earlier for this entry, because no Lock is created
			// here.
			Lock lockObj = (Lock)lockMap.get(pfe);
			lockObj.release(txnId);
		}
	}

	/**
	 * A monitor-based lock whose holders are named by xid or READ name, with a single type shared
	 * by all current holders.
	 */
	private static class Lock {

		private enum LockType{
			READ,WRITE
		}

		LockType _lockType;
		List<String> _holders = new ArrayList<String>(5);
		/** number of threads waiting for READ lock */
		int _readsWaiting = 0;

		synchronized void acquire(
				String txnId,
				LockType lockType) {
			// Every READ request waits while there are any holders, so READ holders never share a
			// lock with each other.
			while ( _holders.size() > 0 ) {
				if ((_lockType == lockType) && (lockType != LockType.READ) && (_readsWaiting !=0)) {
					// a WRITE request passes a held WRITE lock while reads are waiting,
					// otherwise block
					break;
				}
				try {
					if(lockType == LockType.READ){
						_readsWaiting++;
					}
					// The timed wait re-checks the condition every 3 seconds, even without a
					// notifyAll.
					wait(3000);
				}
				catch ( InterruptedException e ) {
					// ignore
				}
			}
			// A name is recorded only once, so a single release call removes it.
			if(!_holders.contains(txnId)){
				_holders.add(txnId);
			}
			if(_lockType == LockType.READ){
				_readsWaiting--;
			}
			_lockType = lockType;
		}

		synchronized void release( String txnId) {
			if(_holders.contains(txnId)){
				// Only the last holder's release clears the type and wakes waiters; earlier
				// releases rely on the timed wait.
				if(_holders.size() == 1){
					_holders.remove(txnId);
					_lockType = null;
					notifyAll();
				}else{
					_holders.remove(txnId);
				}
			}
		}
	}
}
