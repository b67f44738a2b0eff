/*
 * Keeps cached service results in a TCStore dataset of String-keyed records. Each record holds
 * four cells: the service name, the serialized Values, a TTL and an absolute expiry time. init
 * reads the dataset manager and dataset names from configuration, restarts the manager if
 * copy-on-read/write settings were updated, and builds a throttle manager that hands out dataset
 * wrappers. The public data operations pass a private worker to one of three exec helpers. Each
 * helper checks out a wrapper, runs the worker with a bounded retry, and returns the wrapper with
 * any non-retryable failure. Workers issue asynchronous dataset calls and wait on each for at most
 * two seconds.
 */
package com.wm.app.b2b.server.ostore;

import com.terracottatech.store.Cell;
import com.terracottatech.store.Dataset;
import com.terracottatech.store.Record;
import com.terracottatech.store.Type;
import com.terracottatech.store.async.Operation;
import com.terracottatech.store.definition.BytesCellDefinition;
import com.terracottatech.store.definition.CellDefinition;
import com.terracottatech.store.definition.LongCellDefinition;
import com.terracottatech.store.definition.StringCellDefinition;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.app.b2b.server.cache.config.tcstore.DatasetMgr;
import com.wm.app.b2b.server.cache.config.tcstore.DatasetThrottleManager;
import com.wm.app.b2b.server.cache.config.tcstore.DatasetWrapper;
import com.wm.app.b2b.server.cache.config.tcstore.SAGDSMManager;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

public class TCStoreCacheStore extends CacheStoreImpl {
	// members for Service Name, Values, TTL, and Expire
	private static final boolean USE_ASYNC = true;
   private static final String SVC_NAME_CELL_NAME = "ServiceName";
   private static final String VALS_CELL_NAME = "EntryListValues";
   private static final String TTL_CELL_NAME = "EntryTimeToLive";
   private static final String EXPIRY_CELL_NAME = "EntryExpireTime";
   /**
    * These definitions name the cells that storeValues writes and that the readers look up.
    * Renaming one means cells already stored under the old name are no longer found.
    */
   private static final StringCellDefinition SVC_NAME_CELL_DEF = CellDefinition
      .defineString(SVC_NAME_CELL_NAME);
   private static final BytesCellDefinition VALS_CELL_DEF = CellDefinition
      .defineBytes(VALS_CELL_NAME);
   private static final LongCellDefinition TTL_CELL_DEF = CellDefinition
      .defineLong(TTL_CELL_NAME);
   private static final LongCellDefinition EXPIRY_CELL_DEF = CellDefinition
      .defineLong(EXPIRY_CELL_NAME);
	// members for Dataset and DatasetManager
	private volatile DatasetMgr dsm = null;
	private String datasetManagerName = null;
	private String datasetName = null;
	/**
	 * Built by initDsAndMgr and used by every exec helper to check out and return dataset
	 * wrappers. init refuses to complete while it is null.
	 */
	private DatasetThrottleManager<String> dsThrotlMgr = null;
	
	// members for async timeout
	private static final long DS_OP_TIMEOUT = 2000; // millis
	private static final TimeUnit DS_OP_TIMEOUT_UNIT = TimeUnit.MILLISECONDS;
	
	// messages, etc.
	private static final String CONFIG_MSG = "TCStore cache store with Dataset Manager: %s and Dataset: %s updated for settings of copyOnRead and/or copyOnWrite";
	private static final String INIT_MSG = "Initializing TCStore cache store with Dataset Manager: %s and Dataset: %s";
	private static final String OPEN_MSG = "TCStore cache store with Dataset Manager: %s and Dataset: %s initialized.";
   private static final String LIST_CACHE_MSG = "Listing cache elements for %s";
   private static final String DUMP_CACHE_MSG = "Dumping cache elements for %s";
   private static final String DUMP_REC_PATTERN = "...key(%s), svc(%s), ttl(%d), expire(%d), valBytes(%d)%n";
   private static final String READ_EXC_MSG = "Attempt to read serialized Values failed; threw: %s";
	private static final String SHUTDOWN_MSG = "Shutting down Dataset: %s with Dataset Manager: %s";
	private static final String DECODER_EXC_MSG = "Attempt to decoder bytes to Values failed for Dataset %s; threw: %s";
	private static final String DESERIAL_EXC_MSG = "Attempt to createCacheEntry from values, key %s threw: %s";
	private static final String SERIAL_EXC_MSG = "Attempt to serialize Values: (%s) threw: %s";
	private static final String FUNCTION_EXC_MSG = "Attempt to invoke Function %s(%s) on dataset %s threw: %s";
	private static final String CONSUME_EXC_MSG = "Attempt to invoke Consumer %s(%s) on dataset %s threw: %s";
	private static final String BICONSUME_EXC_MSG = "Attempt to invoke BiConsumer %s(%s,%s) on dataset %s threw: %s";
	private static final String DS_NOT_FOUND_FUNC = "execDatasetWrapperFunction(oper, %s,%s) found NULL Dataset, returning %s";
	private static final String DS_WRAP_NOT_FOUND_FUNC = "execDatasetWrapperFunction(oper, %s,%s) found NULL DatasetWrapper, returning %s";
	private static final String DS_NOT_FOUND_CONSUM = "execDatasetWrapperConsumer(oper, %s,%s) found NULL Dataset; no-op";
	private static final String DS_WRAP_NOT_FOUND_CONSUM = "execDatasetWrapperConsumer(oper, %s,%s) found NULL DatasetWrapper; no-op";
	private static final String DS_NOT_FOUND_BI_CONSUM = "execDatasetWrapperBiConsumer(oper, %s,%s,%s) found NULL Dataset; no-op";
	private static final String DS_WRAP_NOT_FOUND_BI_CONSUM = "execDatasetWrapperBiConsumer(oper, %s,%s,%s) found NULL DatasetWrapper; no-op";
	
	/**
	 * Called by both the constructor and refresh. It rereads the names each time, so a
	 * configuration change takes effect on refresh.
	 */
	private void init() throws OStoreException {
		// get names
		datasetManagerName = ServiceResultsCacheConfig.getServiceResultsDatasetManagerName();
		datasetName = ServiceResultsCacheConfig.getServiceResultsDatasetName();
		logMessage(sprintf(INIT_MSG, datasetManagerName, datasetName));

		// A failure while updating the copy settings is only logged, so the store still opens with
		// the manager's current settings.
		try {
			// check copyOnRead|Write
			if (ServiceResultsCacheConfig.isDefaultServiceResultsCache() &&
					ServiceResultsCacheConfig.updateCopyOnReadWrite(datasetManagerName, datasetName)) {
				// UPDATE
				logMessage(sprintf(CONFIG_MSG, datasetManagerName, datasetName));
				// restart the DSM
				SAGDSMManager.getInstance().stopDatasetManager(datasetManagerName);
				// The manager is stopped and then started again only when updateCopyOnReadWrite
				// reports true for the default service results cache.
				SAGDSMManager.getInstance().startDatasetManager(datasetManagerName);
			}
		} catch (Exception ex) {
			// UPDATE FAILED
			// non-fatal: log and continue
			logException(format(10, datasetManagerName, datasetName, ex));
		}

		// create DSM and Dataset WRAPPER
		initDsAndMgr();
		// A null here means no dataset manager was found under the configured name. Without a
		// throttle manager no operation can reach the dataset, so the failure is raised as message
		// 11.
		if (dsThrotlMgr == null) {
			throw new OStoreException(
					format(11, datasetName, datasetManagerName));
		}

		logMessage(sprintf(OPEN_MSG, datasetManagerName, datasetName));
	}

	/**
	 * Each call replaces dsm and builds a fresh throttle manager. When the lookup returns null,
	 * dsThrotlMgr keeps whatever value it had; on the first call from the constructor that value
	 * is null, so init throws.
	 */
	private synchronized void initDsAndMgr() {
		dsm = SAGDSMManager.getInstance().getDatasetMgr(datasetManagerName);
		if (dsm != null) {
			dsThrotlMgr = new DatasetThrottleManager<>(dsm, datasetName, Type.STRING);
		}
	}

	public String getCacheManagerName() {
		return datasetManagerName;
	}

	public String getCacheName() {
		return datasetName;
	}
	
	/**
	 * Construction fails with OStoreException when init cannot obtain a throttle manager.
	 */
	public TCStoreCacheStore() throws OStoreException {
		init();
	}

	@Override
	public void refresh() throws OStoreException {
		// Reruns the whole init, including the copy-setting check and a possible manager restart.
		init();
	}
	
	/**
	 * Clear all records of the dataset.  This should be
	 * called very carefully, since all data will be lost.
	 */
	@Override
	public synchronized void reopen() {
		// delete all records
		execDatasetConsumer(this::deleteRecs, null, "reopen", 2);
	}
	
	/**
	 * The second parameter exists only to fit BiConsumerThrowing and is ignored; reopen passes
	 * null. The operation deletes every record as one streamed delete.
	 */
	private void deleteRecs(Dataset<String> inDs, Object inDummy) 
			throws InterruptedException, ExecutionException, TimeoutException {
		Operation<Void> deleteOp = inDs.writerReader().async()
				.records()
				.delete();
		deleteOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
	}
	
	/**
	 * The result is an empty array when no wrapper or dataset was available, when the key list
	 * came back null, or when all attempts failed.
	 */
	@Override
	public synchronized String[] restore(){
		return execDatasetFunction(this::collectRecKeys, null, "restore", 2)
				.orElse(new String[0]);
	}
	
	private String[] collectRecKeys(Dataset<String> inDs, Object inDummy) 
			throws InterruptedException, ExecutionException, TimeoutException {
		List<String> dsKeys = null;
		Operation<List<String>> listKeysOp = inDs.reader().async()
				.records()
				.map(Record.keyFunction())
				.collect(Collectors.toList());
		dsKeys = listKeysOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
		// The null check guards the conversion, since the caller turns a null array into an empty
		// one through Optional.
		return dsKeys == null ? null
				:  dsKeys.toArray(new String[dsKeys.size()]);
	}

	/**
	 * Failures are logged inside execDatasetBiConsumer and never reach the caller. A failed store
	 * simply leaves the previous record, or no record, in place.
	 */
	@Override
	public void store(String inKey, Values inValues) {
		execDatasetBiConsumer(this::storeValues, inKey, inValues, "store", 2);
	}

	/**
	 * The TTL is added directly to the current time in milliseconds. For example, a TTL of 60000
	 * read at time 1000 gives an expiry of 61000. When no service cache exists, findTtl returns 0,
	 * so the expiry equals the store time.
	 */
	private void storeValues(Dataset<String> inDs, String inKey, Values inValues)
			throws TimeoutException, InterruptedException, ExecutionException {
		// create service cell and values cell
		String svcName = ServiceCacheImpl.getKeySvc(inKey);
		Cell<String> svcNameCell = SVC_NAME_CELL_DEF.newCell(svcName);
		byte[] valuesBytes = values2Bytes(inValues);
      Cell<byte[]> valsCell = VALS_CELL_DEF.newCell(valuesBytes);
		long ttl = findTtl(inKey);
		Cell<Long> ttlCell = TTL_CELL_DEF.newCell(ttl);
		long exp = System.currentTimeMillis() + ttl;
		Cell<Long> expCell = EXPIRY_CELL_DEF.newCell(exp);
		// write cells
		Operation<Void> addOp = inDs.writerReader().async()
				.on(inKey)
				.upsert(new Cell<?>[] { svcNameCell, valsCell, ttlCell, expCell });
		addOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
	}
	
	/**
	 * Uses standard Java serialization of the whole Values object. An IOException is logged and
	 * yields null instead of propagating.
	 */
	private static byte[] values2Bytes(Values inValues) {
		byte[] returnBytes = null;
		try (
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
		) {
			oos.writeObject(inValues);
			returnBytes = baos.toByteArray();
		} catch (IOException ioe) {
			logException(sprintf(SERIAL_EXC_MSG, inValues, ioe));
		}
		return returnBytes;
	}

	/**
	 * A null input returns null. ClassNotFoundException is logged and also yields null, while
	 * IOException propagates to valuesFrom, which logs it.
	 */
	private static Values bytes2Values(byte[] inBytes) throws IOException {
		Values returnValues = null;
		if (inBytes != null) {
			try (
				ByteArrayInputStream bais = new ByteArrayInputStream(inBytes);
				ObjectInputStream ois = new ObjectInputStream(bais);
			) {
				returnValues = (Values) ois.readObject();
			} catch (ClassNotFoundException cnfe) {
				logException(sprintf(READ_EXC_MSG, cnfe), cnfe);
			}
		}
		return returnValues;
	}

	/**
	 * Looks up the service cache by the service part of the key and returns 0 when there is none.
	 */
	private long findTtl(String inKey) {
		String svcName = ServiceCacheImpl.getKeySvc(inKey);
		ServiceCache svcCache = getServiceCache(svcName);
		return svcCache == null ? 0L : svcCache.getTTL();
	}
	
	@Override
	public Values load(String inKey) {
		// Returns null when the record is absent, its bytes cannot be decoded, or every attempt
		// failed.
		return execDatasetFunction(this::extractValues, inKey, "load", 2).orElse(null);
	}

	private Values extractValues(Dataset<String> inDs, String inKey) 
			throws InterruptedException, ExecutionException, TimeoutException {
		Record<String> foundRec = lookupRecord(inDs, inKey);
		return foundRec == null ? null : valuesFrom(datasetName, foundRec);
	}
	
	/**
	 * The Optional returned by the async get is turned into null so callers can test for absence
	 * directly.
	 */
	private Record<String> lookupRecord(Dataset<String> inDs, String inKey) 
         throws InterruptedException, ExecutionException, TimeoutException {
		Record<String> returnRec = null;
		// async read of record
		Operation<Optional<Record<String>>> asyncOp = inDs.reader().async()
			.get(inKey);
		// get future, get optional rec from future, convert optional to null
		returnRec = asyncOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT)
			.orElse(null);
		return returnRec;
	}
	
	@Override
	public void delete(String inKey){
		// find and delete record
		execDatasetConsumer(this::deleteRec, inKey, "delete", 2);
	}
	
	/**
	 * The Boolean result is ignored, so deleting a key that does not exist counts as success.
	 */
	private void deleteRec(Dataset<String> inDs, String inKey) 
			throws InterruptedException, ExecutionException, TimeoutException {
		Operation<Boolean> deleteOp = inDs.writerReader().async()
				.delete(inKey);
		deleteOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
	}
	
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean isDistributed() {
		return SAGDSMManager.getInstance().isClustered(datasetManagerName);
	}

	@Override
	public void shutdown() {
		// Only logs; the dataset and its manager are left running.
		logMessage(sprintf(SHUTDOWN_MSG, datasetName, datasetManagerName));
	}

	@Override
	protected void finalize() throws IOException {
		shutdown();
	}

	public void dispose() {
		// no-op
	}
	
	/**
	 * Runs inOp up to inMaxAttempts times while it throws retryable exceptions, and stops at once
	 * on a non-retryable one. With inMaxAttempts 2, two timeouts in a row leave attempts at 2, end
	 * the loop and return an empty Optional. A null result also becomes an empty Optional, so
	 * callers cannot tell a failure from a null result. The type parameter P is not used.
	 */
	protected <P,Q,R> Optional<R> execDatasetFunction(
			BiFunctionThrowing<Dataset<String>,Q,R> inOp, Q inParam, String inLabel, int inMaxAttempts) {
		// initialize return value
		R applyResult = null;
		
      // try-finally to check for and return a DatasetWrapper
      DatasetWrapper<String> dsw = null;
      // Reported to returnWrapper. It is set only for non-retryable exceptions or throwables from
      // outside the retry loop. Exhausting the retries leaves it null.
      Throwable thrown = null;
      try {
         // get a DatasetWrapper from the manager
         dsw = dsThrotlMgr.checkoutWrapper();
         if (dsw != null) {
				// get the Dataset from the wrapper
				Dataset<String> ds = dsw.getDataset();
				if (ds != null) {
					int attempts = 0;
					while (true) {
						// try
						try {
							applyResult = inOp.apply(ds, inParam);
							break;
						}
						// catch
						catch (Exception e) {
							logException(sprintf(FUNCTION_EXC_MSG, 
									inLabel, inParam, datasetName, e));
							// not retryable: remember the failure and stop
							if (!isRetryable(e)) {
								thrown = e;
								break;
							}
							// retryable: continue while retries are left
							attempts++;
							if (attempts >= inMaxAttempts) {
								break;
							}
						}
					}
				}
				else {
					logMessage(
							sprintf(DS_NOT_FOUND_FUNC, inLabel, inParam, applyResult));
				}
			} else {
				logMessage(
						sprintf(DS_WRAP_NOT_FOUND_FUNC, inLabel, inParam, applyResult));
			}
      } catch (Throwable e) {
			logException(sprintf(FUNCTION_EXC_MSG, inLabel, inParam, datasetName, e));
			thrown = e;
      } finally {
      	// if a DatasetWrapper was found, return the wrapper
         if (dsw != null) {
            // The finally block returns a checked-out wrapper on every path, so wrappers are not
            // held by failed calls.
            dsThrotlMgr.returnWrapper(dsw, thrown);
         }
      }
		// return the function result
      return Optional.ofNullable(applyResult);
	}

	/**
	 * Follows the same checkout, retry and return pattern as execDatasetFunction, but produces no
	 * result. Callers therefore cannot see whether the action ran.
	 */
	protected <U> void execDatasetConsumer(
			BiConsumerThrowing<Dataset<String>, U> inOp, U inParam, String inLabel, int inMaxAttempts) {
      // try-finally to check for and return a DatasetWrapper
      DatasetWrapper<String> dsw = null;
      Throwable thrown = null;
      try {
         // get a DatasetWrapper from the manager
         dsw = dsThrotlMgr.checkoutWrapper();
         if (dsw != null) {
				// get the Dataset from the wrapper
				Dataset<String> ds = dsw.getDataset();
				if (ds != null) {
					int attempts = 0;
					while (true) {
						// try
						try {
							inOp.accept(ds, inParam);
							break;
						}
						// catch
						catch (Exception e) {
							logException(
									sprintf(CONSUME_EXC_MSG, inLabel, inParam, datasetName, e));
							// not retryable: remember the failure and stop
							if (!isRetryable(e)) {
								thrown = e;
								break;
							}
							// retryable: continue while retries are left
							attempts++;
							if (attempts >= inMaxAttempts) {
								break;
							}
						}
					}
				} else {
					logMessage(
							sprintf(DS_NOT_FOUND_CONSUM, inLabel, inParam));
				}
			} else {
				logMessage(
						sprintf(DS_WRAP_NOT_FOUND_CONSUM, inLabel, inParam));
			}
      } catch (Throwable e) {
			logException(sprintf(CONSUME_EXC_MSG, inLabel, inParam, datasetName, e));
			thrown = e;
      } finally {
      	// if a DatasetWrapper was found, return the wrapper
         if (dsw != null) {
            dsThrotlMgr.returnWrapper(dsw, thrown);
         }
      }
	}

	/**
	 * Follows the same pattern as execDatasetConsumer, passing two parameters to the worker.
	 * storeValues is its only user here.
	 */
	protected <T,U> void execDatasetBiConsumer(
			TriConsumerThrowing<Dataset<String>, T, U> inOp, T inParamT, U inParamU, 
			String inLabel, int inMaxAttempts) {
		// try-finally to check for and return a DatasetWrapper
		DatasetWrapper<String> dsw = null;
      Throwable thrown = null;
      try {
         // get a DatasetWrapper from the manager
         dsw = dsThrotlMgr.checkoutWrapper();
         if (dsw != null) {
				// get the Dataset from the wrapper
				Dataset<String> ds = dsw.getDataset();
				if (ds != null) {
					int attempts = 0;
					while (true) {
						// try
						try {
							inOp.accept(ds, inParamT, inParamU);
							break;
						}
						// catch
						catch (Exception e) {
							logException(
									sprintf(BICONSUME_EXC_MSG, inLabel, inParamT, inParamU, datasetName, e));
							// not retryable: remember the failure and stop
							if (!isRetryable(e)) {
								thrown = e;
								break;
							}
							// retryable: continue while retries are left
							attempts++;
							if (attempts >= inMaxAttempts) {
								break;
							}
						}
					}
				}
				else {
					logMessage(
							sprintf(DS_NOT_FOUND_BI_CONSUM, inLabel, inParamT, inParamU));
				}
			} else {
				logMessage(
						sprintf(DS_WRAP_NOT_FOUND_BI_CONSUM, inLabel, inParamT, inParamU));
			}
		}
	   catch (Throwable e) {
			logException(
					sprintf(BICONSUME_EXC_MSG, inLabel, inParamT, inParamU, datasetName, e));
			thrown = e;
	   }
	   finally {
			// if a DatasetWrapper was found, return the wrapper
			if (dsw != null) {
				dsThrotlMgr.returnWrapper(dsw, thrown);
			}
		}
	}

	/**
	 * Retries when DatasetMgr classes the failure as uncertain or when a wait ran past
	 * DS_OP_TIMEOUT.
	 */
	private static boolean isRetryable(Throwable inExcept) {
		// return true if retriable, false if not
		return DatasetMgr.isUncertain(inExcept)
				|| inExcept instanceof TimeoutException;
	}

	@Override
	public boolean cacheExists(String inKey){
		// Returns false both for a missing key and when the lookup could not be completed.
		return execDatasetFunction(this::recExists, inKey, "cacheExists", 2)
				.orElse(false);
	}
	
	private boolean recExists(Dataset<String> inDs, String inKey) 
			throws InterruptedException, ExecutionException, TimeoutException {
		return lookupRecord(inDs, inKey) == null ? false : true;
	}

	@Override
	public List<ServiceResult> listCache(NSName nsName) {
		List<ServiceResult> returnList = new ArrayList<>();
		// create service cell from nsName
		logMessage(sprintf(LIST_CACHE_MSG, nsName));
		// A null service name yields an empty list without touching the dataset.
		if (nsName != null) {
			String serviceName = nsName.toString();
			Optional<List<ServiceResult>> returnOpt = 
					execDatasetFunction(this::results4Service, serviceName, "listCache", 2);
			returnList = returnOpt.orElse(new ArrayList<>());
		}
		return returnList;
	}
	
	/**
	 * Selects records whose service-name cell equals the given name. It expands each record into
	 * one ServiceResult per cache entry stored in its Values.
	 */
	private List<ServiceResult> results4Service(Dataset<String> inDs, String inSvcName)
			throws InterruptedException, ExecutionException, TimeoutException {
		List<ServiceResult> returnResults = null;
		// iterate through records, finding ones for this service
		// for each, return a list of ServiceResult
		// all records are processed against svcName
		Operation<List<ServiceResult>> listResultsOp = inDs.reader().async()
				.records()
				.filter(SVC_NAME_CELL_DEF.value().is(inSvcName))
				.flatMap(rec -> serviceResultsFrom(inSvcName, rec).stream())
				.filter(result -> result != null)
				.collect(Collectors.toList());
		returnResults = listResultsOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
		return returnResults;
	}

	/**
	 * Each line from dumpRec already ends with %n, and another line separator is appended after
	 * it, so records are separated by blank lines in the buffer.
	 */
	public void dumpCacheCells(NSName nsName, StringBuilder inBuff) {
		List<String> records = dumpCacheCells(nsName);
		if (records != null) {
			records.stream()
				.forEach(nextLine -> inBuff.append(nextLine).append(System.lineSeparator()));
		}
	}

	public List<String> dumpCacheCells(NSName nsName) {
		// create service cell from nsName
		logMessage(sprintf(DUMP_CACHE_MSG, nsName));
		List<String> returnList = new ArrayList<>();
		// As in listCache, a null name returns an empty list without a dataset call.
		if (nsName != null) {
			String serviceName = nsName.toString();
			Optional<List<String>> returnOpt = 
					execDatasetFunction(this::dumpResults4Service, serviceName, "dumpCacheCells", 2);
			returnList = returnOpt.orElse(new ArrayList<>());
		}
		return returnList;
	}

	/**
	 * Produces one summary line per record of the given service, built by dumpRec.
	 */
	private List<String> dumpResults4Service(Dataset<String> inDs, String inSvcName)
			throws InterruptedException, ExecutionException, TimeoutException {
		List<String> returnList = null;
		// iterate through records, finding ones for this service
		// for each, return summary string
		Operation<List<String>> dumpOp = inDs.reader().async()
				.records()
				.filter(SVC_NAME_CELL_DEF.value().is(inSvcName))
				.map(rec -> dumpRec(rec))
				.collect(Collectors.toList());
		returnList = dumpOp.get(DS_OP_TIMEOUT, DS_OP_TIMEOUT_UNIT);
		return returnList;
	}

	/**
	 * Missing cells are shown as "null", 0, 0 and a length of 0, so a partly written record still
	 * produces a line.
	 */
	private static String dumpRec(Record<String> inRec) {
		// summarize parts of rec
		Optional<String> strOpt = inRec.get(SVC_NAME_CELL_DEF);
		String svcName = strOpt.orElse("null");
		Optional<Long> longOpt = inRec.get(TTL_CELL_DEF);
		long ttl = longOpt.orElse(new Long(0));
		longOpt = inRec.get(EXPIRY_CELL_DEF);
		long expires = longOpt.orElse(new Long(0));
		Optional<byte[]> bytesOpt = inRec.get(VALS_CELL_DEF);
		byte[] valBytes = bytesOpt.orElse(new byte[0]);
		return sprintf(DUMP_REC_PATTERN,
			inRec.getKey(), svcName, ttl, expires, valBytes.length);
	}
	
	// static methods to find Values, CacheEntry, ServiceResult
	public static Values valuesFrom(String inDsName, Record<String> inRec) {
		// Returns null for a null record, an absent bytes cell, or bytes that fail to deserialize.
		// Decode errors are logged with the dataset name.
		Values returnValues = null;
		if (inRec != null) {
			Optional<byte[]> bytesOpt = inRec.get(VALS_CELL_DEF);
			try {
				returnValues = bytes2Values(bytesOpt.orElse(null));
			} catch (IOException ioe) {
				logException(sprintf(DECODER_EXC_MSG, inDsName, ioe), ioe);
			}
		}
		return returnValues;
	}
	
	/**
	 * Treats the stored Values as a positional list of nested Values, reading indexes 0, 1, 2 and
	 * so on until one is null. For example, entries at 0, 1 and 2 with null at 3 give three
	 * CacheEntry objects. An exception partway through is logged, and the entries built before it
	 * are kept.
	 */
	private static List<CacheEntry> cacheEntriesFrom(String inDsName, Record<String> inRec) {
		List<CacheEntry> returnList = new ArrayList<>();
		Values recVals = valuesFrom(inDsName, inRec);
		if (recVals != null) {
			try {
				int valsNdx = 0;
				Values entryVals = (Values) recVals.get(valsNdx++);
				while (entryVals != null) {
					returnList.add(new CacheEntry(entryVals));
					entryVals = (Values) recVals.get(valsNdx++);
				}
			} catch (Exception e) {
				logException(sprintf(DESERIAL_EXC_MSG, inRec.getKey(), e), e);
			}
		}
		return returnList;
	}
	
	/**
	 * inSvcName is also passed as the dataset-name argument of cacheEntriesFrom, where it only
	 * appears in log messages. Each entry becomes a ServiceResult keyed by the entry's id.
	 */
	private static List<ServiceResult> serviceResultsFrom(String inSvcName, Record<String> inRec) {
		List<CacheEntry> entryList = cacheEntriesFrom(inSvcName, inRec);
		return entryList.stream()
			.map(entry -> new ServiceResult(inSvcName, entry.getId(), entry))
			.collect(Collectors.toList());
	}
	
	// logging and exception formatting
	private static void logMessage(String inMsg) {
    	// Plain messages go to the journal at debug level under code 9999.
    	logMessage(9999, inMsg);
    }

	private static void logException(String inMsg) {
    	// The one-argument form logs at the same debug level as logMessage, under code 9998. The
    	// two-argument form logs at error level together with the throwable.
    	logMessage(9998, inMsg);
    }
	
    private static void logMessage(int inMsgCode, String inMsg) {
    	JournalLogger.logDebugPlus(3, inMsgCode, 16, inMsg);
    }

    private static void logException(String inMsg, Throwable inExcept) {
    	JournalLogger.logError(9998, 16, inMsg, inExcept);
    }

    /**
     * Delegates to CacheManagerUtil.formatMessage with the key id and substitutions. init uses it
     * for ids 10 and 11.
     */
    private String format(int inKeyId, Object ... inSubs) {
    	return CacheManagerUtil.formatMessage(inKeyId, 16, inSubs);
    }

	/**
	 * A thin wrapper over String.format, so patterns use %s, %d and %n as usual.
	 */
	private static String sprintf(String inPattern, Object ... inSubs) {
    	return String.format(inPattern, inSubs);
    }

	/**
	 * The exec helpers take these interfaces instead of the java.util.function types. This lets
	 * workers throw the checked exceptions of the async waits, which the helpers catch and
	 * classify.
	 */
	@FunctionalInterface
	public interface BiFunctionThrowing<T,U,R> {
	   R apply(T inArg1, U inArg2) throws Exception;
	}
	
	@FunctionalInterface
	public interface BiConsumerThrowing<T,U> {
		void accept(T inArg1, U inArg2) throws Exception;
	}

	@FunctionalInterface
	public interface TriConsumerThrowing<T,U,V> {
		void accept(T inArg1, U inArg2, V inArg3) throws Exception;
	}

	/**
	 * An inner, non-static class pairing a result with the throwable that went with it. Both
	 * fields are set only by the constructor.
	 */
	public class ResultWithError<T> {
		private T result;
		private Throwable thrown;

		public ResultWithError(T inResult, Throwable inThrown) {
			result = inResult;
			thrown = inThrown;
		}
		
		public T result() { return result; }
		
		public Throwable thrown() { return thrown; }
		
		public String toString() {
			return String.format("ResultWithError: r: %s, t: %s", result, thrown);
		}
	}
}
