/*
 * Holds one server's cluster membership record (server name, host name, address, port, logical
 * name and a statistics Values) and converts it to and from Values and IData through a single key
 * table. getValueKeys lists the six keys, getValue and setValue map each key to its field, and
 * getValues and initializeFromValues loop over that list, so adding a field means changing all
 * three together. When built from arguments the statistics are read from Statistics; they can
 * later be replaced through setStats or updateStats.
 */
package com.wm.app.b2b.server.cluster;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

/**
 * This object is an wrapper for the data retained in the cluster data store
 * about a server instance.
 *
 * <p><b>This is an internal class; do not call it directly.</b></p>
 *
 * @see ClusterManager
 */
public class CMServerStatus
    implements IDataCodable
{
    /**
     * These equal the literal message ids that updateStats logs on success and on failure.
     */
    public static final int STATS_UPDATED = 113;
    public static final int STATS_NOT_UPDATED = 114;

    private String serverName;
    private String hostName;
    private String ipAddress;
    private String port;
    private Values gStats;
    private String gLogicalServerName;

    public static final String SERVERNAME = "ServerName";
    public static final String HOSTNAME = "HostName";
    public static final String LOGICALSERVERNAME = "LogicalServerName";
    public static final String ADDRESS = "IpAddress";
    public static final String PORT = "Port";
    public static final String STATS = "Stats";

    public CMServerStatus(String serverName, String ipAddress, String port)
    {
        setName(serverName);
        this.ipAddress = ipAddress;
        this.port = port;
        // Relies on setName having run first: without a logical name, the logical name defaults to
        // the host part derived from serverName.
        this.gLogicalServerName = hostName;
        gStats = Statistics.getStatValues();
    }

    public CMServerStatus(String serverName, String ipAddress, String port, String logicalServerName)
    {
        setName(serverName);
        this.ipAddress = ipAddress;
        this.port = port;
        this.gLogicalServerName = logicalServerName;
        gStats = Statistics.getStatValues();
    }

    /**
     * String fields whose key is absent or not a String stay null, while a missing Stats or
     * LogicalServerName is set to null; see setValue.
     */
    public CMServerStatus(Values val)
    {
        initializeFromValues(val);
    }

    public String getName()
    {
        return serverName;
    }

    public String getLogicalServerName()
    {
        return gLogicalServerName;
    }

    public void setLogicalServerName(String val)
    {
        gLogicalServerName = val;
    }

    public String getHostName()
    {
        return hostName;
    }

    public String getHostAddress()
    {
        return ipAddress;
    }

    public String getPort()
    {
        return port;
    }

    public String getHostAddressAndPort()
    {
        return IPAddressUtil.concatHostAndPortString(ipAddress, port);
    }

    public Values getStats()
    {
        return gStats;
    }

    /**
     * Builds a fresh Values holding every key from getValueKeys with its current value, in a form
     * setValues can read back; getIData, and through it CMStore's cache entries, are built from
     * this.
     */
    public Values getValues()
    {
        Values val = new Values();
        String[] keys = getValueKeys();
        for (int i=0; i<keys.length; i++)
            val.put(keys[i], getValue(keys[i]));
        return val;
    }

    private void setName(String val)
    {
        serverName = val;
        // The host name is re-derived as element 0 of the split on every call, so changing the
        // server name overwrites any host name set before.
        hostName = IPAddressUtil.splitHostAndPortString(serverName)[0];        
    }

    public void setStats(Values val)
    {
        gStats = val;
    }


    /**
     * Unlike setStats, any failure here is logged rather than thrown to the caller.
     */
    public void updateStats(Values values)
    {

        try {   
            setStats(values);
            JournalLogger.logDebugPlus(4, 113, 33);
        } catch (Exception e) {
            JournalLogger.logDebugPlus(4, 114, 33, e.getMessage());
        }
    }

    public void setValues(Values values)
    {
        initializeFromValues(values);
    }

    /**
     * Keys are applied in getValueKeys order, so ServerName is set and derives the host name
     * before HostName is read; a String HostName in the input then overrides the derived value.
     */
    private void initializeFromValues(Values values)
    {
        String[] keys = getValueKeys();
        for (int i=0; i<keys.length; i++)
            setValue(keys[i], values.get(keys[i]));
    }


    public String[] getValueKeys()
    {
        return new String[]{SERVERNAME, HOSTNAME, ADDRESS, PORT, STATS, LOGICALSERVERNAME};
    }

    /**
     * Keys match case-insensitively, so "servername" works like "ServerName"; an unknown key gives
     * null.
     */
    public Object getValue(String key)
    {
        if (key.equalsIgnoreCase(SERVERNAME))
            return getName();
        else if (key.equalsIgnoreCase(HOSTNAME))
            return getHostName();
        else if (key.equalsIgnoreCase(LOGICALSERVERNAME))
            return getLogicalServerName();
        else if (key.equalsIgnoreCase(ADDRESS))
            return ipAddress;
        else if (key.equalsIgnoreCase(PORT))
            return port;
        else if (key.equalsIgnoreCase(STATS))
            return getStats();
        else
            return null;
    }

    public void setValue(String key, Object value)
    {
        // Each String-valued key is ignored when its value is missing or not a String, which
        // leaves the field as it was.
        if (key.equalsIgnoreCase(SERVERNAME)) {
            if (value instanceof String)
                setName((String)value);
        } else if (key.equalsIgnoreCase(HOSTNAME)) {
            if (value instanceof String)
                this.hostName = (String)value;
        } else if (key.equalsIgnoreCase(ADDRESS)) {
            if (value instanceof String)
                this.ipAddress = (String)value;
        } else if (key.equalsIgnoreCase(PORT)) {
            if (value instanceof String)
                this.port = (String)value;
        } else if (key.equalsIgnoreCase(STATS)) {
            // Stats and LogicalServerName have no instanceof guard, so a missing value sets these
            // fields to null, and a Stats value of another type fails the Values cast.
            setStats((Values) value);
        } else if (key.equalsIgnoreCase(LOGICALSERVERNAME)) {
            setLogicalServerName((String)value);
        }
    }

    /** 
     * Gets an IData representation of this CMServerStatus. 
     *  
     * @return An IData representing this CMServerStatus. 
     */ 
    @Override
    public IData getIData() {
    	return getValues().getIData();
    }

    /** 
     * Initializes this CMServerStatus from the given IData. 
     *  
     * @param idata An IData holding the server status values. 
     */ 
    @Override
    public void setIData(IData idata) {
       // Every known key is copied in through Values.use; extra keys, such as the cluster id that
       // CMStore appends, are ignored.
       setValues(Values.use(idata));
    }


}
