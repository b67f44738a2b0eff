package com.zallador.is.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A read view of an IData document as key/value entries.
 */
public class ISMap {

    private final IData data;

    public ISMap(IData data) {
        this.data = data;
    }

    /**
     * @return the document's entries in the order they were put in (repeated keys kept)
     */
    public List<Map.Entry<String, Object>> insertionOrder() {
        List<Map.Entry<String, Object>> entries = new ArrayList<Map.Entry<String, Object>>();
        if (data == null) {
            return entries;
        }
        IDataCursor cur = data.getCursor();
        try {
            while (cur.next()) {
                entries.add(new AbstractMap.SimpleImmutableEntry<String, Object>(cur.getKey(), cur.getValue()));
            }
        } finally {
            cur.destroy();
        }
        return entries;
    }
}
