/*
 * Loads the XML parsing settings from config/parsing.cnf under a root directory and uses them to
 * build and configure the shared XML store. initialize creates the singleton once, reading the
 * file or falling back to defaults and writing the result back. Then initStore picks a store type
 * from the cache flag and CacheManagerConfig.isTCDB and feeds it sizes parsed from strings such as
 * "20k", "40%" or "200m". The setters only change fields: a new store picks them up on restart,
 * and saveSettings persists them. formatReport appends per-document statistics, plus the store's
 * heap limits, to an IData report.
 */
package com.wm.app.b2b.server.parsing;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.cacheddom.CachedDocumentImpl;
import com.wm.cacheddom.XMLStore;
import com.wm.cacheddom.XMLStoreThrottledBase;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class ParsingManager
{
    public static final String CACHE_TCDB_ENABLED_KEY = "watt.server.cache.TCDB.enabled";
    
	/**
	 * Keys used both in parsing.cnf and in getValues. USE_EHCACHE_V3 and OH_DISP_LITERAL are only
	 * written by getValues and never read back by loadSettings.
	 */
	public static final String DEFAULT_PARTITION_BYTES = "defaultPartitionBytes";	
    public static final String USE_CACHE = "useCache";	
    public static final String MAX_HEAP_BYTES = "maximumHeapBytes";	
	public static final String MAX_DOC_BYTES = "maximumDocBytes";
    public static final String USE_BIG_MEM = "useBigMemory";	
	public static final String MAX_BIG_MEM = "maximumBigMemoryBytes";	
    public static final String USE_EHCACHE_V3 = "usingEhcacheV3";
    public static final String OH_DISP_LITERAL = "offheapTitle";
    private static final String BIG_MEM_TITLE = "BigMemory";
    private static final String OFF_HEAP_TITLE = "OffHeap";
		
    public static final String CONFIG_DIR = "config";
    public static final String CONFIG_FILENAME = "parsing.cnf";

    /**
     * Raw setting strings, kept exactly as entered (for example "20k" or "40%"). They are parsed
     * into numbers only when a store is built.
     */
    String defaultPartition;
    String maxHeapBytes;
    String maxDocBytes;
    String maxBigMem;
    boolean useBigMemory;   
	boolean useCache;
    
	/**
	 * Used when parsing.cnf is absent and by delete. isSetToDefault compares the current fields
	 * against these values.
	 */
	private static String DEFAULT_DEFAULTPARTITION = "20k";
	private static String DEFAULT_MAXHEAPBYTES = "40%";
	private static String DEFAULT_MAXDOCBYTES = "20%";
	private static String DEFAULT_MAXBIGMEM = "200m";	
	private static boolean DEFAULT_USECACHE = false;
    private static boolean DEFAULT_USEBIGMEM = false;
    
	/**
	 * Binary multipliers: K is 1024, M is 1048576 and G is 1073741824, which still fits in an int.
	 */
	private static final int K = 1024;
	private static final int M = K * K;
	private static final int G = K * M;
	
					
    /**
     * Set by initialize or initializeOffline and cleared by shutdown, so getInstance returns null
     * outside that window.
     */
    private static ParsingManager singleton;	
    /**
     * Fallback number used when a size string does not parse. It is multiplied by the suffix scale
     * like a parsed number would be.
     */
    private static final int DEFAULT_BYTES = 10000;
    XMLStoreBaseImpl xmlStore;

    public static ParsingManager getInstance()
    {   
        return singleton;   
    }

    private static final String FILE_SEPARATOR =
    							System.getProperty("file.separator");
	
    private String configFile;

    private ParsingManager(File rootDir) throws IOException
    {    	
        // Resting place for properties file	
        StringBuilder sb = new StringBuilder();
        // Builds the path rootDir/config/parsing.cnf using the platform separator.
        configFile = sb.append(rootDir).append(FILE_SEPARATOR).append(CONFIG_DIR).append(FILE_SEPARATOR).append(CONFIG_FILENAME).toString();        
		// Read the settings file
        loadSettings();
        
    }

    public static XMLStore getSystemXMLStore()
    {
        return getInstance().getXMLStore();
    }

    public XMLStore getXMLStore()
    {
        return xmlStore;
    }


    public static synchronized void initialize() throws IOException, PasswordManagerException
    {
        initialize(Server.getHomeDir());
    }

    /**
     * Creates the singleton only when absent, but runs initStore on every call. A second call
     * therefore builds a fresh store on the existing settings.
     */
    static void initialize(File inConfigDir)
    	throws IOException, PasswordManagerException
    {
        if (singleton == null) 
        {
            singleton = new ParsingManager(inConfigDir);
        }

		if (singleton != null) 
        {
            // create cache
        	singleton.initStore();
        }
    }

	private void initStore ()
	{
		// constructStore must run first, because every setter below acts on the store it returns.
		xmlStore = constructStore();
		
		int dpSize = convertDefaultPartitionSize();
		
		xmlStore.setDefaultPartitionBytes(dpSize);
        // Heap, document and off-heap limits are transferred only when caching is on. Otherwise
        // the store gets just the partition size and the two flags.
        if (useCache)
        {
        	transferMaxHeapBytes();
        	transferMaxDocBytes();
        	transferMaxOffHeapBytes();
        	xmlStore.setUseCache(true);
        }
        xmlStore.setUseBigMemory(useBigMemory);
        
        // Only one of the following can be set true.
        xmlStore.setOverflowToDisk(!useBigMemory);
        xmlStore.initialize();

		
	}
	
    private XMLStoreBaseImpl constructStore()
    {
        XMLStoreBaseImpl returnStore = null;
        
        // Caching off gives the base store. Caching on gives the Ehcache v3 store in TCDB mode,
        // and the v2 store otherwise.
        if (!useCache)        
            returnStore = new XMLStoreBaseImpl();
        else if (usingTCDB())
            returnStore = new XMLStoreEhcacheV3Impl();
        else
            returnStore = new XMLStoreEhcacheV2Impl();
            
        return returnStore;
    }

    /**
     * Checks if the current IS instance should run in OH/TCDB mode.
     * 
     * @return true if the IS should run in OH/TCDB mode, false otherwise (BM)
     */
    private boolean usingTCDB()
    {
        return CacheManagerConfig.isTCDB();
    }

	/**
	 * Example: "20k" gives scale 1024; the "k" is stripped, so the result is 20 × 1024 = 20480. A
	 * "g" suffix is capped to M, so "2g" yields 2 × 1048576. An unparseable number such as "xk"
	 * yields 10000 × 1024.
	 */
	private int convertDefaultPartitionSize()
	{
		String rawSizeStr = defaultPartition;
		int scale = extractScaleFactor(rawSizeStr);
		
		if (scale > M)
			scale = M;
		if (scale > 1)
			rawSizeStr = rawSizeStr.substring (0, rawSizeStr.length () - 1);
		
		return parseInt(rawSizeStr, DEFAULT_BYTES) * scale;
	}

	/**
	 * A trailing "%" sets a share of memory instead of a byte count. "40%" calls
	 * setSystemSharePct(40), and a non-numeric percentage falls back to 40. "512m" sets 512 ×
	 * 1048576 bytes.
	 */
	private void transferMaxHeapBytes()
	{
		String rawBytesStr = maxHeapBytes.trim();
		
		if (rawBytesStr.endsWith("%"))
		{
			rawBytesStr = rawBytesStr.substring (0, rawBytesStr.length () - 1);
			long mhbPct = parseLong(rawBytesStr, 40L);
			
			xmlStore.setSystemSharePct ((int)mhbPct);
		}
		else
		{
			int scale = extractScaleFactor(rawBytesStr);
			
			if (scale > 1)
				rawBytesStr = rawBytesStr.substring (0, rawBytesStr.length () - 1);
			
			long mhbSize = parseLong(rawBytesStr, DEFAULT_BYTES) * scale;
			
			xmlStore.setMaxSystemLocalBytes(mhbSize);
		}
	}

	/**
	 * Parses the same way as the heap limit. A non-numeric percentage here also falls back to 40,
	 * not to the 20% default.
	 */
	private void transferMaxDocBytes()
	{
		String rawBytesStr = maxDocBytes.trim();
		
		if (rawBytesStr.endsWith("%"))
		{
			rawBytesStr = rawBytesStr.substring (0, rawBytesStr.length () - 1);
			long mdPct = parseLong(rawBytesStr, 40L);
			
			xmlStore.setDocumentSharePct ((int)mdPct);
		}
		else
		{
			int scale = extractScaleFactor(rawBytesStr);
			
			if (scale > 1)
				rawBytesStr = rawBytesStr.substring (0, rawBytesStr.length () - 1);
			
			long mdSize = parseLong(rawBytesStr, DEFAULT_BYTES) * scale;
			
			xmlStore.setMaxDocumentBytes(mdSize);
		}
	}
	
	/**
	 * Parses maxBigMem the same way as transferMaxOffHeapBytes.
	 */
	private void transferMaxBigMemBytes()
	{
		String rawBytesStr = maxBigMem.trim();
		int scale = extractScaleFactor(rawBytesStr);
		
		if (scale > 1)
			rawBytesStr = rawBytesStr.substring(0, rawBytesStr.length () - 1);
		
			long mbmSize = parseLong(rawBytesStr, G) * scale;
		
			xmlStore.setBigMemoryBytes(mbmSize);
	}
	 
    /**
     * Example: "200m" gives 200 × 1048576 = 209715200 bytes. An unparseable number falls back to G
     * times the scale, so "x" gives 1073741824. The multiplication is done in long, so gigabyte
     * values do not overflow.
     */
    private void transferMaxOffHeapBytes()
    {
        String rawBytesStr = maxBigMem.trim();
        int scale = extractScaleFactor(rawBytesStr);
        
        if (scale > 1)
            rawBytesStr = rawBytesStr.substring(0, rawBytesStr.length () - 1);
        
            long ohSize = parseLong(rawBytesStr, G) * scale;
        
            xmlStore.setBigMemoryBytes(ohSize);
    }

	/**
	 * Only the last character of the trimmed string is checked, case-insensitively. A string with
	 * no k, m or g suffix gets scale 1.
	 */
	private int extractScaleFactor (String inRaw)
	{
		int returnScale = 1;
	
		String trimmed = inRaw.trim();
		if (trimmed.endsWith("k") || trimmed.endsWith("K"))
			returnScale = K;
		else if (trimmed.endsWith("m") || trimmed.endsWith("M"))
			returnScale = M;
		else if (trimmed.endsWith("g") || trimmed.endsWith("G"))
			returnScale = G;
		
		return returnScale;
	}
	
	/**
	 * The peak is converted with a decimal divisor of 1000000. Nulling xmlStore afterwards makes
	 * getInitFailureMessage return null until a new store exists.
	 */
	private void shutdownStore(boolean wait)
	{	
		// log pre-halt events
		
		int pbm = (int)(xmlStore.getPeakBigMemoryUsage() / 1000000); // in MB
		JournalLogger.logInfo(4, 42, pbm);
		
		xmlStore.shutdown(wait);
		xmlStore = null;
	}
	
	// Loads the settings without creating the store.
    public static synchronized void initializeOffline(File rootDir) throws IOException, PasswordManagerException
    {
		if (null == singleton)
		{
		    singleton = new ParsingManager(rootDir);
		}
    }
    
    /**
     * A read failure is logged with the file name and rethrown, so the singleton is not created.
     * Both branches end in saveSettings, so a missing file is created holding the defaults.
     */
    private void loadSettings()	throws IOException
    {

    	File f = new File(configFile);
    	Values vals = null;
    	
        if (f.exists())
        {
            try
            {
                XMLCoder coder = new XMLCoder();
                vals = coder.readFromFile(f);
            }
            catch (IOException e)
            {
                Object[] o = {e.toString(), f.toString()};
                JournalLogger.logDebug(17, 14, o);
                throw e;
            }
	            
            maxHeapBytes = vals.getString(MAX_HEAP_BYTES);
            maxDocBytes = vals.getString(MAX_DOC_BYTES);
            maxBigMem = vals.getString(MAX_BIG_MEM);
            
        	defaultPartition = vals.getString(DEFAULT_PARTITION_BYTES);
        	
        	useBigMemory = vals.getBoolean(USE_BIG_MEM);            
			useCache = vals.getBoolean(USE_CACHE);
        }
        else
        {
           	defaultPartition = DEFAULT_DEFAULTPARTITION;
        	maxHeapBytes = DEFAULT_MAXHEAPBYTES;
        	maxDocBytes = DEFAULT_MAXDOCBYTES;
        	maxBigMem = DEFAULT_MAXBIGMEM;            
			useCache = DEFAULT_USECACHE;
            useBigMemory = DEFAULT_USEBIGMEM;
        }

        saveSettings();
    }

    public void saveSettings() throws IOException
    {
        XMLCoder coder = new XMLCoder();
		File f = new File (configFile);
		coder.writeToFile (f, getValues());
    }

	/**
	 * Boolean flags are stored as strings. The v3 flag and the display title ("OffHeap" or
	 * "BigMemory") reflect the current CacheManagerConfig state rather than saved settings.
	 */
	public Values getValues()
	{
		Values v = new Values();
		v.put(MAX_BIG_MEM, maxBigMem);
		v.put(USE_CACHE, String.valueOf(useCache));
        v.put(USE_BIG_MEM, String.valueOf(useBigMemory));
        v.put(MAX_HEAP_BYTES, maxHeapBytes);
        v.put(MAX_DOC_BYTES, maxDocBytes);
        v.put(DEFAULT_PARTITION_BYTES, defaultPartition);

        boolean usingV3 = usingTCDB();
        v.put(USE_EHCACHE_V3, usingV3);
        String title = usingV3 ? OFF_HEAP_TITLE : BIG_MEM_TITLE;
        v.put(OH_DISP_LITERAL, title);

		return v;
	}

	public String getInitFailureMessage()
	{
		return (xmlStore == null) ? null : xmlStore.getInitializationFailureMessage();
	}		

    /**
     * The store is shut down without waiting. Clearing the singleton makes the next initialize
     * reread parsing.cnf.
     */
    public static void shutdown() {
		if (singleton != null) 
        {
			singleton.shutdownStore(false);
			singleton.configFile = null;
			singleton = null;
		}
    }
    
    /**
     * Peak counters are read before the store is shut down (waiting for it) and copied into the
     * new store, so they survive a settings change. With no previous store, the peaks start at
     * zero.
     */
    public void restart() {

		long pbm = 0;
		int psb = 0;
		int pdb = 0;

		if (xmlStore != null)
		{
			pbm = xmlStore.getPeakBigMemoryUsage();
			psb = xmlStore.getPeakSystemLocalKBytes ();
			pdb = xmlStore.getPeakDocumentLocalKBytes ();
			
			shutdownStore(true);
		}

		initStore();

		xmlStore.setPeakBigMemoryUsage(pbm);
		xmlStore.setPeakDocumentLocalKBytes(pdb);
		xmlStore.setPeakSystemLocalKBytes(psb);
    }

    /**
     * These setters change only the in-memory fields. The running store is unaffected until
     * restart, and the file until saveSettings.
     */
    public void toggleBigMemory() {
    	useBigMemory = !useBigMemory;
    }        

    public void setBigMemory(boolean b) {
    	useBigMemory = b;
    }    
    
    public boolean useBigMemory() {
    	return useBigMemory;
    }        

    public void toggleUseCache() {
    	useCache = !useCache;
    }
    
    public void setUseCache(boolean b) {
    	useCache = b;
    }    
    
    public boolean useCache() {
    	return useCache;
    }        
    
    public void setMaximumBigMemory(String maxBig) {
    	maxBigMem = maxBig;
    }

    public void setMaximumHeapBytes(String maxHeap) {
    	maxHeapBytes = maxHeap;
    }

    public void setMaximumDocBytes(String maxDoc) {
    	maxDocBytes = maxDoc;
    }

    public void setDefaulPartitionBytes(String defPart) {
    	defaultPartition = defPart;
    }
    
    public String getMaximumBigMemoy() {
    	return maxBigMem;
    }

    public String getMaximumHeapBytes() {
    	return maxHeapBytes;
    }

    public String getMaxDocBytes() {
    	return maxDocBytes;
    }

    public String getDefaultPartitionBytes() {
    	return defaultPartition;
    }

	/**
	 * On a NumberFormatException the default is returned. Long.parseLong also throws that for
	 * null, so a null input gives the default too.
	 */
	private long parseLong(String s, long defVal)
	{
		long res = defVal;
		try
		{
			res = Long.parseLong(s);	
		}
		catch(NumberFormatException e) {/* intentionally eaten */ }
		return res;
	}
	
	private int parseInt(String s, int defVal)
	{
		int res = defVal;
		try
		{
			res = Integer.parseInt(s);
		}
		catch(NumberFormatException e) {/* intentionally eaten */ }

		return res;
	}
	
	/**
	 * Reads the converted value back from the store, so a store must already exist; after
	 * initializeOffline there is none.
	 */
	public int getDefaultPartitionBytesAsInt()
	{
		
		return xmlStore.getDefaultPartitionBytes();
	}
	
	/**
	 * Resets every setting to its default and writes the file. The running store keeps its old
	 * configuration until restart.
	 */
	public void delete() throws IOException
	{
		
		defaultPartition = DEFAULT_DEFAULTPARTITION;
		maxHeapBytes = DEFAULT_MAXHEAPBYTES;
		maxDocBytes = DEFAULT_MAXDOCBYTES;
		maxBigMem = DEFAULT_MAXBIGMEM; 
		useCache = DEFAULT_USECACHE;
		useBigMemory = DEFAULT_USEBIGMEM;		

		saveSettings();
	}

    /**
     * Uses exact string comparison, so "20K" does not count as the default "20k".
     */
    public boolean isSetToDefault() {
		return defaultPartition.equals(DEFAULT_DEFAULTPARTITION)
		  && maxHeapBytes.equals(DEFAULT_MAXHEAPBYTES)
		  && maxDocBytes.equals(DEFAULT_MAXDOCBYTES)
		  && maxBigMem.equals(DEFAULT_MAXBIGMEM)
		  && useCache == DEFAULT_USECACHE
		  && useBigMemory == DEFAULT_USEBIGMEM;
    }
    
    /**
     * Entries are appended after the report's last existing entry, in this order. The two
     * maximum-heap entries are added only when a singleton exists and its store is an
     * XMLStoreThrottledBase.
     */
    public static void formatReport(IData report, CachedDocumentImpl doc) {
		IDataCursor ic = report.getCursor();
		ic.last();
        ic.insertAfter("warning","Content and format subject to change without prior notice.");
        ic.insertAfter("date", new Date().toString());
        ic.insertAfter("read-only", "true");
        ic.insertAfter("elapsed-time", formatTime(doc.getClockTime()));
        ic.insertAfter("user-time", formatTime(doc.getUserTime()));
        ic.insertAfter("cpu-time", formatTime(doc.getCpuTime()));
        ic.insertAfter("read-count", String.valueOf(doc.getReadCount()));
        ic.insertAfter("write-count", String.valueOf(doc.getWriteCount()));
        ic.insertAfter("heap-bytes-in-use", formatBytes(doc.getHeapBytesInUse()));
        ic.insertAfter("total-bytes-in-use", formatBytes(doc.getTotalBytesInUse()));
        ic.insertAfter("heap-partition-count", String.valueOf(doc.getHeapPartitionCount()));
        ic.insertAfter("total-partition-count", String.valueOf(doc.getTotalPartitionCount()));
        ic.insertAfter("actual-partition-size", formatBytes(doc.getActualPartitionSize()));
        
        ParsingManager pm = ParsingManager.getInstance();
		if (pm != null) {
		    XMLStore xmlstore = pm.getXMLStore();
		    if (xmlstore instanceof XMLStoreThrottledBase) {
		    	XMLStoreThrottledBase stb = (XMLStoreThrottledBase) xmlstore;
		    	ic.insertAfter("maximum-system-heap-bytes", formatBytes(stb.getMaxSystemLocalBytes()));
		    	ic.insertAfter("maximum-document-heap-bytes", formatBytes(stb.getMaxDocumentLocalBytes()));
		    }
        }
    }    
    
    /**
     * Each unit is used until the value reaches 10000 of it, with integer division. For example,
     * 9999 gives "9999ns" and 12345678 gives "12ms".
     */
    private static String formatTime(long nano)
    {
    	if (nano < 10000L)
    		return String.valueOf(nano) + "ns";   	
    	if (nano < 10000000L)
    		return String.valueOf(nano/1000L) + "us";
    	if (nano < 10000000000L)
       		return String.valueOf(nano/1000000L) + "ms";
        return String.valueOf(nano/1000000000L) + "s";
    }
   
    /**
     * Uses decimal units with the same 10000 thresholds. For example, 25000 gives "25kb" and
     * 12000000 gives "12mb".
     */
    private static String formatBytes(long count)
    {
    	if (count < 10000L)
    		return String.valueOf(count) + "b";   	
    	if (count < 10000000L)
    		return String.valueOf(count/1000L) + "kb";
    	if (count < 10000000000L)
       		return String.valueOf(count/1000000L) + "mb";
        return String.valueOf(count/1000000000L) + "gb";
    }
   
}
