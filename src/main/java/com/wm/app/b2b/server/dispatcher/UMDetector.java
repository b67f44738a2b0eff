package com.wm.app.b2b.server.dispatcher;

import com.pcbsys.foundation.base.fFile;
import com.pcbsys.foundation.drivers.configuration.fDriverConfig;
import com.pcbsys.foundation.drivers.configuration.fStreamHelper;
import com.pcbsys.foundation.io.fEventInputStream;
import com.pcbsys.nirvana.nAdmin.nDriverStatus;
import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a local Universal Messaging realm by reading its adapters file and keeps the host:port of
 * the interface that allows client connections.
 */
public class UMDetector {
    public static final String UM_ADAPTERS_FILE = "adapters.nst";

	private String _umHost = null;

    private String _realmName = null;
    
    private String _realmAdapter = null;
    
    private String _protocol = null;
    
	private int _port = 9000; //default UM port

	private boolean _debug = false;

    //singleton
	private static UMDetector _singleton = null;
	
	public static synchronized UMDetector getInstance() {
		if (_singleton == null) {
			_singleton = new UMDetector();
		}
		return _singleton;
	}

	private UMDetector() {
        String server = null;
        
        try {
        
            // first tries the realm named "umserver", then scans the install directory
    	    server = initFromFile("umserver");
    	    
    	    if (server == null) {
    	        server = initFromDir();
    	    }
        } catch (Exception e) {
            JournalLogger.logError(998, 134, "[STARTUP.UM_DETECTOR] Exception occurred while detecting UM server: "+e);
        }
        if (server == null) {
            _umHost = null;
        } else {
            // Without a matching interface _port keeps the 9000 default, but _umHost stays null so
            // the port is unused.
            _umHost = IPAddressUtil.concatHostAndPortString(server, _port);
        }
        if(_debug) System.out.println("UMDetector.UMDetector(), _umHost: "+_umHost+", _realmName: "+_realmName+", _realmAdapter: " + _realmAdapter +",_protocol: "+_protocol);
	}

    private String initFromDir() throws Exception {
        String server = null;
        
        //reads UM directory and looks for an entry
        String installDir = getUMInstallDir();
        File dir = new File(installDir);
        File[] listOfFiles = null;
        
        if (dir.exists() && dir.isDirectory()) {
            listOfFiles = dir.listFiles();
        }

        if(listOfFiles==null || listOfFiles.length<1) {
            // no realm found in install directory
            JournalLogger.logInfo(998, 134, "[STARTUP.UM_DETECTOR] no realm found in install directory: " + installDir);
        } else {
            for(int i=0;i<listOfFiles.length;i++) {
                if (listOfFiles[i].isDirectory()) {
                    String realmName = listOfFiles[i].getName();
                    
                    server = initFromFile(realmName);
                    
                    if (server != null) {
                        // Stops at the first realm directory that gives a client interface; the
                        // order follows File.listFiles(), which is not guaranteed.
                        break;
                    }
                }
            }
        }
        
        return server;
    }

    /**
     * Find a realm and adapter with an interface that allows 
     * client connections. If none is found, null is returned.
     * @throws Exception if the adapter file cannot be read
     */
    private String initFromFile(String realmName) throws Exception {
        String server = null;
        /* Check if there is a valid UM Server */
        String adapterFileName = getAdapterFileName(realmName);   
        File adapterFile = new File(adapterFileName);
        if(adapterFile.isFile()) {
            List<nDriverStatus> myDriverConfig = null;
            myDriverConfig = getAllInterfaces(adapterFile);
            /*If an interface allows client connections, we can publish
             * to the UM Server associated with this realm.*/
            for (nDriverStatus driverStatus : myDriverConfig) {
                if (driverStatus.getConfig().isAllowClientConnections()) {
                    // The realm is found on the local file system, so the host is always
                    // "localhost".
                    server = "localhost";
                    _port = driverStatus.getConfig().getPort();
                    _realmName = driverStatus.getConfig().getName();
                    _realmAdapter = driverStatus.getConfig().getAdapter();
                    _protocol = driverStatus.getConfig().getProtocol();
                }
            }
        }
        
        String portFound = server != null ? String.valueOf(_port) : "port not found";
        JournalLogger.logDebugPlus(2, 998, 134, "[STARTUP.UM_DETECTOR] init from file " + adapterFileName+ ": " + portFound);
        
        return server;
    }
    
    //false means: no local UM server found
	public boolean isUMConfigured() {
		return _umHost != null;
	}
	//returns a stringed hostname:port, or null
	public String getHost() {
		return _umHost;
	}
	 /**
     * Reads the adapters.nst file for all adapter information 
     *
     * @return
     *      List of driver configuration information
     * @exception IOException
     *      On File IO failure
     */
    protected List<nDriverStatus> getAllInterfaces(File adapterFile) throws IOException
    {   
    	  
    	List<nDriverStatus> myDriverConfig = new ArrayList<nDriverStatus>();
		FileInputStream fis = null;
		fEventInputStream eis = null;
		try {
			fis = fFile.openFileInputStream(adapterFile);
			eis = new fEventInputStream(fis);
			int version = eis.readInt();
	
			int size = 0;
			// A negative first int is a format version followed by the entry count; otherwise the
			// first int is the count itself and version 0 is assumed.
			if (version < 0)
			{
				size = eis.readInt();
			}
			else
			{
				size = version;
				version = 0;
			}
	
			// Runs exactly once.
			for (int i = 0; i < 1; i++)
			{
				for (int x = 0; x < size; x++)
				{
					fDriverConfig dc = null;
					dc = fStreamHelper.read(eis, version);
					myDriverConfig.add(new nDriverStatus(dc));
				}
			}
		} finally {
			if (eis != null) {
				eis.close();
			}
			if (fis != null) {
				fis.close();
			}
		}
		return myDriverConfig;
    }

	/**
	 * get the realm URL
	 * @return realm URL
	 */
	public String getRealmURL(){
		// With no detected realm, a local default on port 9000 is returned anyway, so a URL comes
		// back even when isUMConfigured() is false.
		if(_umHost!=null){
			return "nsp://"+_umHost;
		}
		else
		{
			return "nsp://localhost:9000";
		}
	}
	
	/**
	 * Get Adapter File Name of realm specified
	 */
	public String getAdapterFileName(String realmName){
		Resources resourceLocator = Server.getResources();
		String umInstallDir = resourceLocator.getFilePath(resourceLocator.getUMDir());
		StringBuilder adapterFilePath = new StringBuilder(umInstallDir);
		// Example: realm "umserver" resolves to <UM
		// dir>/server/umserver/data/RealmSpecific/adapters.nst.
		return (adapterFilePath.append(File.separator).append("server").append(File.separator).append(
        realmName).append(File.separator).append("data").append(File.separator).append("RealmSpecific").append(File.separator).append(UM_ADAPTERS_FILE).toString());
	}
	
	/**
	 * Get UM Install Dir
	 */
	public String getUMInstallDir(){
		Resources resourceLocator = Server.getResources();
		String umInstallDir = resourceLocator.getFilePath(resourceLocator.getUMDir());
		StringBuilder adapterFilePath = new StringBuilder(umInstallDir);
		return (adapterFilePath.append(File.separator).append("server").toString());
	}
}
