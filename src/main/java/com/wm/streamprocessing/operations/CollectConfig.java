/*
 * Configures the collecting terminal operation: whether all events or only the first or last of
 * each group are kept, an optional document to include, and its key field. The IData constructor
 * and getTypeData read and write the same four keys. Absent values keep the defaults ALL and NONE.
 */
package com.wm.streamprocessing.operations;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Collects the events of a window: all of them, or only the first or the last of each group;
 * optionally only one document of each event, and the field that keys it.
 */
public class CollectConfig implements TerminalConfig {

    /**
     * Keys of the type data; groupBy uses KEY_GROUP_BY from TerminalConfig.
     */
    public static final String KEY_RETAIN = "retain";
    public static final String KEY_DOCUMENT_TO_INCLUDE = "documentToInclude";
    public static final String KEY_DOCUMENT_KEY = "documentKey";

    public enum Retain {
        ALL,
        FIRST,
        LAST
    }

    private GroupBy groupBy = GroupBy.NONE;
    private Retain retain = Retain.ALL;
    private String documentToInclude;
    private String documentKey;

    /**
     * Keeps the defaults: group NONE, retain ALL, and no document.
     */
    public CollectConfig() {
    }

    /** From the type data {groupBy, retain, documentToInclude, documentKey}. */
    public CollectConfig(IData typeData) {
        // Null type data leaves every default in place.
        if (typeData != null) {
            IDataCursor c = typeData.getCursor();
            String g = IDataUtil.getString(c, KEY_GROUP_BY);
            String r = IDataUtil.getString(c, KEY_RETAIN);
            documentToInclude = IDataUtil.getString(c, KEY_DOCUMENT_TO_INCLUDE);
            documentKey = IDataUtil.getString(c, KEY_DOCUMENT_KEY);
            // The cursor is released before the enum names are converted.
            c.destroy();
            if (g != null) {
                groupBy = GroupBy.valueOf(g);
            }
            // valueOf throws IllegalArgumentException on an unknown or wrongly cased name.
            if (r != null) {
                retain = Retain.valueOf(r);
            }
        }
    }

    public OperationType getType() {
        return OperationType.COLLECT;
    }

    public GroupBy getGroupBy() {
        return groupBy;
    }

    public void setGroupBy(GroupBy groupBy) {
        this.groupBy = groupBy;
    }

    public Retain getRetain() {
        return retain;
    }

    public String getDocumentToInclude() {
        return documentToInclude;
    }

    public String getDocumentKey() {
        return documentKey;
    }

    /**
     * Writes the same keys the IData constructor reads, so the data round-trips.
     */
    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_GROUP_BY, groupBy.name());
        IDataUtil.put(c, KEY_RETAIN, retain.name());
        IDataUtil.put(c, KEY_DOCUMENT_TO_INCLUDE, documentToInclude);
        IDataUtil.put(c, KEY_DOCUMENT_KEY, documentKey);
        c.destroy();
        return data;
    }
}
