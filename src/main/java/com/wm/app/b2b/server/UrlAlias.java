package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
* UrlAlias holds all the config information for an alias on Port->Alias mapping
*/
public class UrlAlias implements IDataCodable {
	/**
	 * context-root alias
	 */
	String alias;
	
	/**
	 * Context-root url associated with the alias
	 * This will be non-null when no 'port' has been specified
	 */
	String defaultTargetUrlPath = null;
	
	/**
	 * A Port->target url path mapping e.g. '5555: /baz'
	 */
	Map<Integer, String> portMap = new ConcurrentHashMap<Integer, String>();
	
	/**
	 * Association: server or package
	 */
	String assn;
	
	/**
	 * package name.  only in case of package association
	 */
	String pkgName;

	
	// Fields names in the IData
	/**
	 * context-root alias
	 */
	public static final String ALIAS = "alias";
	
	/**
	 * path value
	 */
	public static final String URL_PATH = "urlPath";
	
	/**
	 * Port name
	 */
	public static final String PORT = "port";
	
	/**
	 * List of ports
	 */
	public static final String PORT_LIST = "portList";
	
	/**
	 * List of port-maps
	 */
	public static final String PORT_MAP_LIST = "portMapList";
	
	/**
	 * Port to target url path mapping
	 */
	public static final String PORT_MAP = "portMap";
	
	/**
	 * Associate this alias to server or a particular package
	 */
	public static final String ASSOCIATION = "association";
	/**
	 * Codes stored in the association field: "0" ties the alias to the server, "1" to the package
	 * named in pkgName.
	 */
	public static final String ASSOCIATION_SRVR = "0";
	public static final String ASSOCIATION_PKG  = "1";
	
	/**
	 * package name associated with this alias
	 */
	public static final String PACKAGE = "package";
	
	/**
	 * Default value for Alias to be included in JSON
	 */
	public static final String DEFAULT_ALIAS = "<EMPTY>";
	
	
	/**
	 * Constructor from an IData
	 * @param data
	 */
	public UrlAlias(IData data) {
		setIData(data);
	}
	
	/**
	 * Constructor with a Alias and a Port-Alias mapping
	 * @param alias
	 * @param urlPath
	 * @param assn
	 * @param pkgName
	 * @param portMapList
	 */
	public UrlAlias(String alias, String urlPath, String assn, String pkgName, IData... portMapList) {
		// The varargs port maps are merged into the existing portMap, which starts empty for a new
		// instance.
		this.alias = alias;
		this.assn = assn;
		this.pkgName = pkgName;
		defaultTargetUrlPath = urlPath;
		setPortMaps(portMapList);
	}
	
	/**
	 * @return the alias
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * @param alias the alias to set
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	/**
	 * returns the default (non port-specific) target url path
	 * @return
	 */
	public String getDefaultTargetUrlPath() {
		return defaultTargetUrlPath;
	}
	
	/**
	 * returns the target path associated with a particular port
	 * @param port
	 * @return
	 */
	public String getTargetUrlPath(Integer port) {
		// Lookup order: the port-specific path when one is mapped, otherwise the default path,
		// which may itself be null.
		if(port == null) {
			return defaultTargetUrlPath;
		}
		String target = portMap.get(port);
		if(target != null) {
			return target;
		}
		
		return defaultTargetUrlPath;
	}

	/**
	 * @param urlPath the default target url path to set
	 * @param portMapList port-specific target url paths
	 */
	public void setUrlPath(String urlPath, IData... portMapList) {
		// Replacing the default path does not clear earlier port entries; new port maps are merged
		// in, and an entry for an existing port overwrites it.
		defaultTargetUrlPath = urlPath;
		setPortMaps(portMapList);
	}
	
	/**
	 * Sets the portMap for a Url Alias
	 * @param portMapList
	 */
	void setPortMaps(IData[] portMapList) {
		// A null or empty list leaves portMap unchanged.
		if( (portMapList != null) && (portMapList.length > 0) ) {
			for (IData portMapEntry : portMapList) {
				IDataCursor idc = portMapEntry.getCursor();
				idc.first(PORT);
				// Each entry must carry PORT as a decimal string; a missing or non-numeric value
				// throws and stops the loop, leaving any entries put so far.
				Integer port = new Integer( (String) idc.getValue() );
				idc.first(URL_PATH);
				String newPath = (String) idc.getValue();
				portMap.put(port, newPath);
			}
		} 
	}
	
	/**
	 * remove port-maps from the current alias
	 * @param ports
	 */
	public void removeEntries(Integer... ports) {
		/** If port list is null or empty
		 *  set defaultTarget Path to null 
		 *  */
		if (ports == null || ports.length < 1) {
			// Called with no ports, this clears only the default path; port entries stay.
			defaultTargetUrlPath = null;
		}

		if (ports != null) {
			for (Integer port : ports) {
				portMap.remove(port);
			}
		}
	}
	
	/**
	 * @return the portMap
	 */
	public Map<Integer, String> getPortMap() {
		return portMap;
	}

	/**
	 * @param portMap the portMap to set
	 */
	public void setPortMap(Map<Integer, String> portMap) {
		// The given map is stored as is, so later changes to it show up in this alias and the
		// reverse.
		this.portMap = portMap;
	}
	
	/**
	 * @return the assn
	 */
	public String getAssociation() {
		return assn;
	}

	/**
	 * @param assn association to set
	 */
	public void setAssociation(String assn) {
		this.assn = assn;
	}
	
	/**
	 * @return the pkgName
	 */
	public String getPkgName() {
		return pkgName;
	}

	/**
	 * @param pkgName to set
	 */
	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}
	
	/**
	 * @return size of defaultTarget plus size of portMap; size of this object
	 */
	public int size() {
		// a null or empty default target url path does not count
		int size = 0;
		// Example: default "/foo" plus ports 5555 and 5556 gives a size of 3; with an empty
		// default it gives 2.
		if(defaultTargetUrlPath != null &&  ! defaultTargetUrlPath.equals("")) {
			size = 1;
		}
		
		size += portMap.size();
		return size;
	}
	
	/**
	 * @see com.wm.util.coder.IDataCodable#getIData()
	 */
	@Override
	public IData getIData() {
		IData values = IDataFactory.create();
		IDataCursor ic = values.getCursor();
		ic.insertAfter(ALIAS, alias);
		ic.insertAfter(URL_PATH, defaultTargetUrlPath);
		// portMap is an instance field that starts non-null, so this block runs whenever portMap
		// is non-null, even for an empty map, which writes an empty array.
		if ((portMap != null) || (portMap.size() > 0)) {
			IData[] portMaps = new IData[portMap.size()];
			int i = 0;
			Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();
			for (Map.Entry<Integer, String> entry : portEntries) {
				IData portMapData = IDataFactory.create();
				IDataCursor pmC = portMapData.getCursor();
				Integer port = entry.getKey();
				String urlPath = entry.getValue();
				pmC.insertAfter(PORT, port.toString());
				pmC.insertAfter(URL_PATH, urlPath);
				portMaps[i++] = portMapData;	
			}
			// Entries are sorted by the PORT key so the output order does not depend on the map's
			// iteration order.
			portMaps = IDataUtil.sortIDataArrayByKey(portMaps, PORT, 0, null, false);
			ic.insertAfter(PORT_MAP, portMaps);
		}
		ic.insertAfter(ASSOCIATION, assn);
		ic.insertAfter(PACKAGE, pkgName);
		ic.destroy();
		return values;
	}

	/**
	 * @see com.wm.util.coder.IDataCodable#setIData(com.wm.data.IData)
	 */
	@Override
	public void setIData(IData idata) {
		IDataCursor ic = idata.getCursor();
		if (ic.first(ALIAS)) {
			this.alias = (String) ic.getValue();
		}
		if (ic.first(URL_PATH)) {
			this.defaultTargetUrlPath = (String) ic.getValue();
		}
		// PORT_MAP takes precedence over PORT_MAP_LIST; when both are present, the list is
		// ignored.
		if (ic.first(PORT_MAP)) {
			Object portMapObj = IDataUtil.get(ic, PORT_MAP);
			if (portMapObj instanceof Map) {
				// A Map value replaces the portMap outright and is used without copying.
				portMap = (Map<Integer, String>) portMapObj;
			} else if (portMapObj instanceof IData) {
				IData portMapData = (IData) portMapObj;
				IDataCursor pmC = portMapData.getCursor();
				while (pmC.next()) {
					// Keys of an IData port map must be numeric strings, or new Integer throws.
					portMap.put(new Integer(pmC.getKey()), (String) pmC.getValue());
				}
			}
		} else if (ic.first(PORT_MAP_LIST)) {
			IData[] portMapList = IDataUtil.getIDataArray(ic, PORT_MAP_LIST);
			setPortMaps(portMapList);
		}
		
		if (ic.first(ASSOCIATION)) {
			this.assn = (String) ic.getValue();
		}
		if (ic.first(PACKAGE)) {
			this.pkgName = (String) ic.getValue();
		}
		ic.destroy();
	}

	/**
	 * Utility method to return an idata that matches config-file entries of UrlAlias
	 * 
	 * @return
	 */
	public IData getConfigIData() {
		IData values = IDataFactory.create();
		IDataCursor ic = values.getCursor();
		ic.insertAfter(URL_PATH, defaultTargetUrlPath);
		// Unlike getIData, ports are written here as keys of a single IData, the same form
		// setIData reads back under PORT_MAP.
		if ((portMap != null) || (portMap.size() > 0)) {
			IData portMapData = IDataFactory.create();
			IDataCursor pmC = portMapData.getCursor();
			Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();
			for (Map.Entry<Integer, String> entry : portEntries) {
				Integer key = entry.getKey();
				String value = entry.getValue();
				pmC.insertAfter(key.toString(), value);
			}
			ic.insertAfter(PORT_MAP, portMapData);
		}
		ic.destroy();
		
		return values;
	}
	
	/**
	 * Utility method to return an IData that matches the UI to display UrlAlias details
	 * 
	 * @return
	 */
	public IData getDisplayIData() {
		// Starts from the full getIData form, then replaces the structured port maps with sorted
		// display strings.
		IData displayIData = getIData();
		IDataCursor displayIDataCursor = displayIData.getCursor();

		substituteDefaultAliasKey(displayIDataCursor);

		if (portMap.size() > 0) {
			String[] portMaps = new String[portMap.size()];
			int i = 0;
			
			Set<Map.Entry<Integer, String>> portEntries = portMap.entrySet();
			for (Map.Entry<Integer, String> entry : portEntries) {
				String targetPath = entry.getValue();
				Integer port = entry.getKey();
				portMaps[i++] = port + "  --->>>  " + targetPath;
			}
			
			// Sorting is on the strings, so ports are compared as text: "10000 ..." comes before
			// "5555 ...".
			Arrays.sort(portMaps);
			IDataUtil.put(displayIDataCursor, PORT_LIST, portMaps);
		}

		IDataUtil.remove(displayIDataCursor, PORT_MAP);

		displayIDataCursor.destroy();		

		return displayIData;
	}
	
	/**
	 * A little hard to display an empty JSON field, substitute default alias
	 */
	void substituteDefaultAliasKey(IDataCursor urlAliasDataCursor) {
		// alias must be non-null here.
		if(! alias.equals("")) {
			return;
		}
		IDataUtil.put(urlAliasDataCursor, ALIAS, DEFAULT_ALIAS);
	}
}
