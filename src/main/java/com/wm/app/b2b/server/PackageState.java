/*
 * Records the flags of one package and the load result of each of its nodes, keyed by the node's
 * full name. The setters keep the loaded and failed tables exclusive, so a name moves between them
 * as it is reloaded or fails. The warning table is independent of the other two. The flags are
 * volatile, so their values are visible across threads without locking.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The load state of a package: whether it is enabled, hidden or quiesced, which of its nodes
 * loaded, which loaded with a warning and which failed to load (with the reason).
 */
public class PackageState {

    /** The kind of a loaded node. */
    public enum NodeType {
        /**
         * OTHER is used when setLoaded is given a null type.
         */
        SERVICE, RECORD, SCHEMA, OTHER
    }

    private final Package pkg;
    /**
     * Volatile, so a flag set by one thread is seen by the others without locking.
     */
    private volatile boolean enabled;
    private volatile boolean hidden;
    private volatile boolean quiesced;

    /**
     * Loaded nodes with their kind; a name is never in this table and in notLoaded at the same
     * time after any of the setters.
     */
    private final Hashtable<String, NodeType> loaded = new Hashtable<>();
    /**
     * Failed nodes with the reason; a missing reason is stored as "", since Hashtable rejects null
     * values.
     */
    private final Hashtable<String, String> notLoaded = new Hashtable<>();
    /**
     * Warnings by node name; a node can appear here whether or not it is in loaded.
     */
    private final Hashtable<String, String> loadedWithWarning = new Hashtable<>();

    public PackageState(Package pkg) {
        this.pkg = pkg;
    }

    public Package getPackage() {
        return pkg;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isQuiesced() {
        return quiesced;
    }

    public void setQuiesced(boolean quiesced) {
        this.quiesced = quiesced;
    }

    public void setLoaded(NSName name) {
        // The NSName form always records the node as SERVICE.
        setLoaded(name.getFullName(), NodeType.SERVICE);
    }

    public void setLoaded(String name, NodeType type) {
        // Clearing a previous failure means a node that loads on a retry is counted once, as
        // loaded.
        notLoaded.remove(name);
        loaded.put(name, type == null ? NodeType.OTHER : type);
    }

    public void setNotLoaded(NSName name, String reason) {
        setNotLoaded(name.getFullName(), reason);
    }

    public void setNotLoaded(NSName name, Exception reason) {
        setNotLoaded(name.getFullName(), reason == null ? null : reason.getLocalizedMessage());
    }

    public void setNotLoaded(String name, String reason) {
        loaded.remove(name);
        // Removing the loaded entry moves the name from OK to error, so getLoadOkCount goes down
        // by one and getLoadErrorCount goes up by one.
        notLoaded.put(name, reason == null ? "" : reason);
    }

    public void setRecordSchemaLoaded(NSName name) {
        setLoaded(name.getFullName(), NodeType.RECORD);
    }

    public void setRecordSchemaNotLoaded(NSName name, String reason) {
        // Same as setNotLoaded; failed record nodes share the failure table with the other kinds.
        setNotLoaded(name, reason);
    }

    public void setLoadedWithWarning(NSName name, String warning) {
        setLoadedWithWarning(name.getFullName(), warning);
    }

    public void setLoadedWithWarning(String name, String warning) {
        // Does not add the node to loaded; getLoadOkCount counts the node only if setLoaded is
        // also called.
        loadedWithWarning.put(name, warning == null ? "" : warning);
    }

    public void removeLoaded(NSName name) {
        // Removes both the loaded entry and any warning, but leaves a failure entry alone.
        loaded.remove(name.getFullName());
        loadedWithWarning.remove(name.getFullName());
    }

    public void removeNotLoaded(NSName name) {
        notLoaded.remove(name.getFullName());
    }

    public boolean isLoaded(NSName name) {
        return name != null && loaded.containsKey(name.getFullName());
    }

    public boolean isNotLoaded(NSName name) {
        return name != null && notLoaded.containsKey(name.getFullName());
    }

    /**
     * The names of the loaded nodes.
     */
    public Enumeration<String> getLoaded() {
        // Enumerates the live table.
        return loaded.keys();
    }

    /**
     * The names of the nodes that failed to load, with the reasons.
     */
    public Hashtable<String, String> getNotLoaded() {
        // Returns the live table, so changes made by the caller change this state.
        return notLoaded;
    }

    /**
     * The warnings by name, or null when there are none.
     */
    public Hashtable<String, String> getLoadedWithWarning() {
        // Callers must handle null, while getLoadWarningCount returns 0 for the same empty state.
        return loadedWithWarning.isEmpty() ? null : loadedWithWarning;
    }

    public int getLoadOkCount() {
        return loaded.size();
    }

    public int getLoadErrorCount() {
        return notLoaded.size();
    }

    public int getLoadWarningCount() {
        return loadedWithWarning.size();
    }
}
