package com.zallador.is.enterprisegateway.processors;

import com.zallador.is.enterprisegateway.CIDRRange;
import com.zallador.is.enterprisegateway.EnterpriseGatewayBlockDetails;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUnblockIP;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.filters.DenialOfServiceFilter;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Resources;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * This class manages all the persistence required by DoS filter.
 * It stores IP Address to be denied and maintains an in-memory list of blocked IP Address
 *
 */
public class DoSHandler {
    /**
     * This the storage file for Denial of service settings.
     * The file is located in the Enterprise Gateway directory.
     */
    private String dosConfigFile;
    
    /** This object holds the list of denied IP Addresses and is persisted via dosConfigFile.
     *  There is a separate in-memory copy for this list.
     */
    private List<String> ipDeniedList = new ArrayList<String>();
    
    
    /** Instance of the DoSHandler */
    private static DoSHandler instance;
    
    /** Denied IP list */
	private HashSet<String> inMemoryDeniedList = new HashSet<String>();
	
	/** EnterpriseGatewayUnblockIP object */
	private static EnterpriseGatewayUnblockIP unBlock;
	
	/** To initalize EnterpriseGatewayUnblockIP object only once. */
	private static boolean unBlockIPInitialized = false;
    
    /**
     * The deny list file lives in the Enterprise Gateway configuration directory; if it does not
     * exist yet, the lists start empty.
     */
    private DoSHandler(File rootDir) throws IOException {
    	Resources resources = new Resources(rootDir, true);
		File enterpriseGatewayConfigDir = resources.getEnterpriseGatewayDir();
		StringBuilder enterpriseGatewayDirBasePath = new StringBuilder();
		String FILE_SEPARATOR = System.getProperty("file.separator");
		dosConfigFile = enterpriseGatewayDirBasePath.append(enterpriseGatewayConfigDir).append(FILE_SEPARATOR).append("deniedIPAddressList.cnf").toString();
		
		File configFile = new File(dosConfigFile);
		if(EnterpriseGatewayUtil.checkFileExistence(configFile)){
			loadIPDeniedList(configFile);
		}
	}

    /** Initialize the Denial of service settings. Create a new instance of this obejct if does not exist. */
	public static synchronized void initialize(File rootDir) throws IOException {
		if (instance == null) {
			// Only the first rootDir passed is used; later calls keep the existing instance.
			instance = new DoSHandler(rootDir);
		}
    }

	/** Retrieve the existing instance */
	public static DoSHandler getInstance() {
		// Returns null until initialize has run.
		return instance;
	}
	
	/** Loads the denied IP list from storage to In-memory data strucure */
	private void loadIPDeniedList(File configFile) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		IData configData = null;
		if (EnterpriseGatewayUtil.checkFileExistence(configFile)) {
			configData = coder.readFromFile(configFile);
		}
		IDataMap map = new IDataMap(configData);
		// The stored file must contain a deniedIPList array; a file without it leaves denyIPList
		// null and the loop fails.
		String[] denyIPList = (String[]) map.get("deniedIPList");

		for (String denyIP : denyIPList) {
			ipDeniedList.add(denyIP);
			// Permanently denied addresses go into both lists so they are blocked at once and
			// written back on each save.
			inMemoryDeniedList.add(denyIP);
		}
	}    
	
	/** Persists the denied IP list. */
	private void saveConfiguration() throws IOException {
		IDataMap map = new IDataMap();
		String[] deniedIPList = ipDeniedList.toArray(new String[ipDeniedList.size()]);
		map.put("deniedIPList", deniedIPList);
		IDataXMLCoder coder = new IDataXMLCoder();
		File configFile = new File(dosConfigFile);
		if (!EnterpriseGatewayUtil.checkFileExistence(configFile)) {
			configFile.createNewFile();
		}
		coder.writeToFile(configFile, map.getIData());
	}
	
	/** Returns IData containing the blocked IP list */
	public IData getIPDeniedList() {
		IDataMap map = new IDataMap();
		String[] deniedIPList = inMemoryDeniedList.toArray(new String[inMemoryDeniedList.size()]);
		map.put("deniedIPList", deniedIPList);
		return map.getIData(); 
	}
	
	/** Removes the supplied ipAddress from blocked IP list. Note that this list is not persisted and exists only in-memory*/
	public synchronized boolean removeBlockedIPAddress(String ipAddress){
		// Only the in-memory block is lifted, so a permanently denied address returns after a
		// restart.
		return inMemoryDeniedList.remove(ipAddress);
	}
	
	/** Removes the supplied ipAddress from denied IP list, both in-memory and persistence layer copy.*/
	public synchronized boolean removeDeniedIPAddress(String ipAddress) throws IOException {
		boolean res = inMemoryDeniedList.remove(ipAddress);
		ipDeniedList.remove(ipAddress);
		// The file is rewritten on every removal, even when the address was not in the list.
		saveConfiguration();
		EnterpriseGatewayUtil.doSecurityLogging("330", "SUCCESS", new Object[] { ipAddress });
		return res;
	}
	
	/** 
	 *  Adds the supplied IP address to the in-memory list.
	 *  If deny parameter is set to true, the IP address is also persisted and so blocked permanently.
	 *  If deny parameter is set to false, the IP address is blocked temporarily and an unblock request is scheduled.
	 *   
	 *  @throws IOException, if deny parameter is set to true and not able to write into denied ip list.
	 */
	public synchronized void addIPAddressToDenyList(DenialOfServiceFilter filter, String ipAddress, boolean deny) throws IOException {
		
		// The address is blocked in memory at once, whether the block is permanent or temporary.
		inMemoryDeniedList.add(ipAddress);
		
		if(deny) {
			ipDeniedList.add(ipAddress);
			saveConfiguration();
		} else {
			// The unblock worker thread starts lazily on the first temporary block and runs only
			// once, since this method is synchronized.
			if(!unBlockIPInitialized) {
				unBlock = EnterpriseGatewayUnblockIP.getInstance();
				new Thread(unBlock).start();
				unBlockIPInitialized = true;
			}
			unBlock.unBlockRequest(new EnterpriseGatewayBlockDetails(filter.getBlockInterval(), ipAddress, filter.getLimitBy()));
		}
	}

	/**
	 *  If IP address available in deniedIPAddress, returns false.
	 *  Otherwise returns true. If deniedIPAddress contains "*", returns false.
	 */
	public synchronized boolean isIPAllowed(String hostAddress) {
		 // The "*" entry, added by the global DoS filter, blocks every address while present.
		 return !(inMemoryDeniedList.contains(hostAddress) || inMemoryDeniedList.contains("*"));
	}
	
	/** Returns true if IP is trusted 
	 * @throws UnknownHostException */
	public boolean isIPTrusted(String hostAddr, DenialOfServiceFilter dosGlobalFilter) throws UnknownHostException {
		HashSet<CIDRRange> trustedIPRangeSet = dosGlobalFilter.getTrustedIPRangeSet();
		for (CIDRRange range : trustedIPRangeSet) {
			if (range.isInRange(hostAddr)) {
				return true;
			}
		}
		return false;
	}
}
