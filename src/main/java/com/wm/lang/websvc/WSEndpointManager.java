/*
 * Keeps the server's web service endpoint aliases in memory, keyed by type, transport and alias,
 * and writes the whole set back to the configuration file after each change. A single shared
 * manager is held statically: createWSEndpointManager replaces it, and current() makes an empty
 * one on first use. initialize clears the map, picks the file and loads its "endpoints" list, so
 * it must run before saved aliases are visible. Adding, deleting and setting a trigger name each
 * call save, which rewrites every alias; with no configuration folder nothing is written and
 * changes live only in memory.
 */
package com.wm.lang.websvc;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The endpoint aliases of the server, by type, transport and alias. A manager made with a
 * configuration folder keeps them in the file wsendpoints.cnf there.
 */
public class WSEndpointManager
{
    public static final String CONFIG_FILE = "wsendpoints.cnf";

    /**
     * Shared manager returned by current(); both static accessors are synchronized on the class,
     * so only one instance is ever made lazily.
     */
    private static WSEndpointManager current;

    /**
     * Insertion order is kept, so save and listEndpoints give aliases in load or add order;
     * replacing a key in place keeps its position.
     */
    private final Map<String, WSEndpoint> endpoints = new LinkedHashMap<String, WSEndpoint>();
    /**
     * Null when no configuration folder was given, which makes save a no-op.
     */
    private File configFile;
    private boolean offline;

    protected WSEndpointManager()
    {
    }

    /** A new manager, which becomes the current one. */
    public static synchronized WSEndpointManager createWSEndpointManager()
    {
        current = new WSEndpointManager();
        return current;
    }

    /** The current manager; an empty one when none was made yet. */
    public static synchronized WSEndpointManager current()
    {
        if (current == null) current = new WSEndpointManager();
        return current;
    }

    /**
     * Joins type, transport and alias with slashes, so the same alias name can exist once for each
     * type and transport pair.
     */
    private static String key(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType transport)
    {
        return type + "/" + transport + "/" + alias;
    }

    /** Reads the aliases kept in configDir (none when configDir is null). */
    public synchronized void initialize(File configDir, boolean offline) throws IOException
    {
        this.offline = offline;
        // Cleared first so that re-initializing drops aliases from an earlier call, even when the
        // file turns out to be missing.
        endpoints.clear();
        configFile = configDir == null ? null : new File(configDir, CONFIG_FILE);
        // A missing file is not an error: the manager simply starts empty.
        if (configFile == null || !configFile.isFile()) return;
        try {
            Values v = new XMLCoder().readFromFile(configFile);
            Values[] list = v.getValuesArray("endpoints");
            // A file without an "endpoints" entry yields a null list and no aliases.
            for (int i = 0; list != null && i < list.length; i++) {
                WSEndpoint e = WSEndpoint.create(list[i]);
                // Two saved entries with the same type, transport and alias collapse to the later
                // one.
                endpoints.put(key(e.getAlias(), e.getEndpointType(), e.getTransportInfo().getTransportType()), e);
            }
        } catch (com.wm.util.coder.InvalidDatatypeException e) {
            // The coder's datatype failure is rethrown as IOException with the original as cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    public boolean isOffline()
    {
        return offline;
    }

    private void save() throws IOException
    {
        if (configFile == null) return;
        List<Values> list = new ArrayList<Values>();
        // Each alias is written as its own Values, in map order.
        for (WSEndpoint e : endpoints.values()) list.add(e.getValues());
        Values v = new Values();
        v.put("endpoints", list.toArray(new Values[list.size()]));
        try {
            new XMLCoder(true).writeToFile(configFile, v);
        } catch (com.wm.util.coder.InvalidDatatypeException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    public synchronized WSEndpoint getEndpoint(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType transport)
    {
        // A null alias returns null instead of looking up a key built from the text "null".
        return alias == null ? null : endpoints.get(key(alias, type, transport));
    }

    public synchronized boolean endpointExists(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType transport)
    {
        return getEndpoint(alias, type, transport) != null;
    }

    /** The aliases of a type; all transports when transport is null. */
    public synchronized WSEndpoint[] listEndpoints(WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType transport)
    {
        List<WSEndpoint> l = new ArrayList<WSEndpoint>();
        for (WSEndpoint e : endpoints.values()) {
            // Type must match; a null transport matches every transport.
            if (e.getEndpointType() == type && (transport == null || e.getTransportInfo().getTransportType() == transport)) l.add(e);
        }
        return l.toArray(new WSEndpoint[l.size()]);
    }

    /** Adds the alias, or replaces it; with an oldAlias of another name, that one is renamed. */
    public synchronized WSEndpoint addEndpoint(String alias, String oldAlias, String description, WSEndpoint.WSEndpointAliasType type,
            WSEndpoint.TransportInfo tInfo, WSEndpoint.MessageInfo mInfo, WSEndpoint.MessageAddressingProperties map,
            ReliableMessagingConfiguration rmInfo, String executeACL) throws IOException
    {
        // An alias of only whitespace is rejected before the map is touched.
        if (alias == null || alias.trim().length() == 0) throw new IllegalArgumentException("The endpoint alias is empty");
        if (tInfo == null) throw new IllegalArgumentException("The endpoint " + alias + " has no transport");
        // Renaming removes the old entry under the same type and transport; the new alias is then
        // added at the end of the order rather than in the old one's place.
        if (oldAlias != null && !oldAlias.equals(alias)) endpoints.remove(key(oldAlias, type, tInfo.getTransportType()));
        // A new object is always built, so anyone holding the previous WSEndpoint keeps the old
        // values.
        WSEndpoint e = new WSEndpoint(alias, description, type, tInfo, mInfo, map, rmInfo, executeACL);
        endpoints.put(key(alias, type, tInfo.getTransportType()), e);
        // The map is changed before saving, so an IOException from save leaves the change in
        // memory but not in the file.
        save();
        return e;
    }

    public synchronized boolean deleteEndpoint(String alias, WSEndpoint.WSEndpointAliasType type, WSEndpoint.TransportInfo.TransportType transport)
            throws IOException
    {
        // The file is rewritten only when an alias was actually removed.
        boolean removed = endpoints.remove(key(alias, type, transport)) != null;
        if (removed) save();
        return removed;
    }

    /** The JMS provider aliases whose trigger is triggerName. */
    public synchronized String[] getTriggerDependencies(String triggerName)
    {
        List<String> l = new ArrayList<String>();
        for (WSEndpoint e : endpoints.values()) {
            WSEndpoint.JMSEndpointInfo j = e.getJMSEndpointInfo();
            // A null triggerName matches no alias.
            if (j != null && triggerName != null && triggerName.equals(j.getJmsTriggerName())) l.add(e.getAlias());
        }
        return l.toArray(new String[l.size()]);
    }

    /** Sets the trigger of the JMS provider alias; a null name removes it. */
    public synchronized void setJmsTriggerName(String alias, String triggerName) throws IOException
    {
        // Only JMS provider aliases are looked up here.
        WSEndpoint e = getEndpoint(alias, WSEndpoint.WSEndpointAliasType.PROVIDER, WSEndpoint.TransportInfo.TransportType.JMS);
        // An unknown alias is ignored silently and nothing is saved.
        if (e == null) return;
        e.getJMSEndpointInfo().setJmsTriggerName(triggerName);
        save();
    }
}
