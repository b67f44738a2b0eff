/*
 * Presents an Ehcache cache as an IData document whose entries are tracked by an EhcacheDataIndex
 * stored as encoded bytes inside the same cache. The root instance is built from a cache name and
 * loads or creates the root index. Nested instances take their cache from a parent and store a
 * fresh index under a key of their own. Each constructor runs its cache work inside a
 * cache-manager transaction, bracketed by startTransaction and then commit or rollback, which also
 * swap the thread's context class loader. Serialization carries only names and keys, and the index
 * is re-read from the live cache on deserialization.
 */
package com.wm.app.b2b.server.util.data.ehcache;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.data.DataCursorEmulator;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.util.BasisRuntimeException;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ResourceBundle;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public final class EhcacheData implements IData, CacheEventListener, Serializable {
	private String cacheName;
	private Cache cache;
	private EhcacheDataIndex index;
	
	/**
	 * Holds cacheName + "-" + a suffix, for example "orders-ROOT-INDEX" for the root of cache
	 * "orders"; indexCacheKey is this passed through EhcacheDataAdmin.generateEhcacheKey and is
	 * the real element key.
	 */
	private String indexKey;
	private String indexCacheKey;
	
	/**
	 * Set by startTransaction and restored by commit or rollback, so a constructor leaves the
	 * caller's loader as it found it.
	 */
	private ClassLoader currentLoader = null;
	
	private String ROOT_INDEX = "ROOT-INDEX";
	
	private EhcacheData(String cacheName) throws DataException{
		try{
			// The transaction starts before the name check, so a missing name also passes through
			// the catch, which rolls back and wraps it in a new DataException.
			startTransaction();
			
			if((cacheName == null) || (cacheName.length()==0)){
				throw new DataException("missing cache name");
			}
			
			this.cacheName = cacheName;
			this.cache = EhcacheDataAdmin.getCacheManager().getCache(this.cacheName);
			if(this.cache == null) {
				throw new DataException("missing cache");
			}
						
			//get index and create if necessary
			this.indexKey = cacheName + "-" + ROOT_INDEX;
			this.indexCacheKey = EhcacheDataAdmin.generateEhcacheKey(this.indexKey);
			
			// The root index is created only when no element exists yet; an existing one is
			// reused.
			Element idx = this.cache.get(this.indexCacheKey);
			if(idx == null){ //create a new index
				index = new EhcacheDataIndex(this, this.indexKey, this.indexCacheKey);
				byte[] b = EhcacheDataCoder.current().encode(index);
				idx = new Element(this.indexCacheKey, b);
				
				this.cache.put(idx);
			}
			// Both branches decode the stored bytes, so index always ends up as a decoded copy
			// rather than the object just built, and setParent reattaches it to this instance.
			byte[] b = (byte[])idx.getObjectValue();
			index = (EhcacheDataIndex)EhcacheDataCoder.current().decode(b);
			index.setParent(this);
	
			//register as a listener;
			this.cache.getCacheEventNotificationService().registerListener(this);
			
			commit();
		}
		catch(Throwable e){
			rollback();
			throw new DataException(e);
		}
	}

	
	private EhcacheData(EhcacheData oldData, String key) throws DataException{
		try{
			startTransaction();
			this.cacheName = oldData.getCacheName();
			this.cache = oldData.getCache();
			
			
			this.indexKey = cacheName + "-" + key;
			this.indexCacheKey = EhcacheDataAdmin.generateEhcacheKey(this.indexKey);
			
			
			// Unlike the root constructor, this always builds an empty index and puts it,
			// replacing any element already stored under the same key.
			index = new EhcacheDataIndex(this, this.indexKey, this.indexCacheKey);
			byte[] b = EhcacheDataCoder.current().encode(index);
			Element idx = new Element(this.indexCacheKey, b);
			
			this.cache.put(idx);
			commit();
		}
		catch(Throwable e){
			rollback();
			throw new DataException(e);
		}
	}
	
	//Serialize as a string key of the real cache.
	private void writeObject(ObjectOutputStream os)throws IOException{
		// Only these three strings go to the stream; readObject looks up the cache and index again
		// by name.
		os.writeObject(this.cacheName);
		os.writeObject(this.indexKey);
		os.writeObject(this.indexCacheKey);
	}
	
	private void readObject(ObjectInputStream is)throws IOException, ClassNotFoundException{
		
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.server.util.data.ehcache.resources.EhcacheDataMessageBundle");
		this.cacheName = (String)is.readObject();
		this.indexKey = (String)is.readObject();
		this.indexCacheKey = (String)is.readObject();
		
		// A null cache name cannot be resolved and ends in the error-9008 IOException below.
		if(this.cacheName != null){
			try{
				this.cache = EhcacheDataAdmin.getCacheManager().getCache(this.cacheName);
			}
			catch(Exception e){
				throw new IOException(e);
			}
			Element idx = this.cache.get(this.indexCacheKey);
			// The index element can be gone from the cache, for example after eviction or expiry,
			// and then deserialization fails with a bundle message naming the key and cache.
			if(idx == null) {
				Object[] args = new Object[]{this.indexKey, this.cacheName};
				JournalLogger.logError(9009, 162, args);
				String errmsg = BundleUtil.getString(bundle, String.valueOf(9009), args);
				throw new IOException(errmsg);
			}
			
			byte[] b = (byte[])idx.getObjectValue();

			try{
				index = (EhcacheDataIndex)EhcacheDataCoder.current().decode(b);
				index.setParent(this);
			}
			catch(Exception e){
				throw new IOException(e);
			}
		}
		else{
			JournalLogger.logError(9008, 162);
			String errmsg = BundleUtil.getString(bundle, String.valueOf(9008));
			throw new IOException(errmsg);
		}
	}

	public Cache getCache(){
		return this.cache;
	}
	
	public String getCacheName(){
		return this.cacheName;
	}
	
	public void close() throws DataException{
		//stop receiving cache events for this instance
		if(this.cache != null){
			this.cache.getCacheEventNotificationService().unregisterListener(this);
		}
	}
	
	public IData getData() { return this; }
	
	public EhcacheDataIndex getIndex() { return this.index; }
	
	/**
	 * Each call wraps a new EhcacheDataCursor in DataCursorEmulator; the shared cursor is the one
	 * real cursor type here.
	 */
	public IDataCursor getCursor() { 
		return DataCursorEmulator.create(this.getSharedCursor());
	}
	
	public IDataIndexCursor getIndexCursor(){
		throw new BasisRuntimeException("IDataIndexCursor not supported");
	}
	
	public IDataTreeCursor getTreeCursor(){
		throw new BasisRuntimeException("IDataTreeCursor not supported");
	}
	
	public IDataHashCursor getHashCursor(){
		throw new BasisRuntimeException("IDataHashCursor not supported");
	}
	
	public IDataSharedCursor getSharedCursor() { 
		return new EhcacheDataCursor(this);
	}

	
	public static EhcacheData open(String cacheName) throws IOException, DataException{
		return null;
	}
	
	public static EhcacheData create(String cacheName) throws DataException{
		return new EhcacheData(cacheName);
	}
	
	public static EhcacheData create(EhcacheData data, String key) throws DataException{
		return new EhcacheData(data, key);
	}
	
	public static void delete(String cacheName) throws DataException{
		
	}
	
	public void dispose(){
		System.out.println("CacheEventLister: dispose called.");
	}
	
	/**
	 * Eviction and expiry are logged as critical because the index and data live only in the
	 * cache; put, remove and update are logged at debug level.
	 */
	public void notifyElementEvicted(Ehcache paramEhcache, Element paramElement){
		JournalLogger.logCritical(9001, 162, this.getMessageArgs(paramEhcache, paramElement));
	}
	
	public void notifyElementExpired(Ehcache paramEhcache, Element paramElement){
		JournalLogger.logCritical(9002, 162, this.getMessageArgs(paramEhcache, paramElement));
	}
	
	public void notifyElementPut(Ehcache paramEhcache, Element paramElement) throws CacheException{
		JournalLogger.logDebugPlus(9003, 162, this.getMessageArgs(paramEhcache, paramElement));
	}
	
	public void notifyElementRemoved(Ehcache paramEhcache, Element paramElement) throws CacheException{
		JournalLogger.logDebugPlus(9004, 162, this.getMessageArgs(paramEhcache, paramElement));
	}
	
	public void notifyElementUpdated(Ehcache paramEhcache, Element paramElement) throws CacheException{
		JournalLogger.logDebugPlus(9005, 162, this.getMessageArgs(paramEhcache, paramElement));
	}
	
	public void notifyRemoveAll(Ehcache paramEhcache){
		JournalLogger.logDebugPlus(9006, 162, paramEhcache.getName());
	}
	
	/**
	 * The cache name is logged before delegating to Object.clone.
	 */
	public Object clone() throws CloneNotSupportedException {
		JournalLogger.logError(9007, 162, cacheName);
		return super.clone();
	}
	
	/**
	 * Builds {cache name, element key, type, value}; a String value "abc" gives type "String" and
	 * value "abc", a byte[] gives type "[B" and an empty value, and a null value gives type
	 * "null".
	 */
	private Object[] getMessageArgs(Ehcache paramEhcache, Element element) {
		Object o = element.getObjectValue();
		String type = "null";
		String value = "";
		
		if (o != null) {
			if (o instanceof String) {
				type = "String";
				value = (String)o;
			} else {
				type = o.getClass().getName();
			}
		}
		
		Object[] args = { paramEhcache.getName(), element.getKey(), type, value };
		return args;
	}
	
	private void startTransaction() throws Exception {
		this.currentLoader = Thread.currentThread().getContextClassLoader();
		// The cache operations run with Ehcache's own class loader as the context loader.
		Thread.currentThread().setContextClassLoader(Cache.class.getClassLoader());
		
		try{
			// The 300 is the transaction timeout in seconds; if begin fails, the saved loader is
			// restored here before rethrowing.
			EhcacheDataAdmin.getCacheManager().getTransactionController().begin(300);
		}
		catch(Exception e){
			Thread.currentThread().setContextClassLoader(this.currentLoader);
			throw e;
		}
	}
	
	private void commit() throws Exception{
		try{
			EhcacheDataAdmin.getCacheManager().getTransactionController().commit();
		}
		finally{
			// The loader is restored even when commit throws; the constructor's catch then calls
			// rollback.
			Thread.currentThread().setContextClassLoader(this.currentLoader);
		}
	}
	
	private void rollback(){
		try{
			EhcacheDataAdmin.getCacheManager().getTransactionController().rollback();
		}
		catch(Exception e){}
		finally{
			Thread.currentThread().setContextClassLoader(this.currentLoader);
		}
	}
	
}
