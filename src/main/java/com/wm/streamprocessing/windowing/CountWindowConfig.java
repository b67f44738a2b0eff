/*
 * Holds the count-based window's settings, the event count and the timeout in milliseconds;
 * getTypeData stores both as decimal strings, which setTypeData parses back through
 * WindowConfig.getLong.
 */
package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A window of a number of events, closed early when no event came for the timeout.
 */
public class CountWindowConfig extends WindowConfig {

    public static final String KEY_COUNT = "count";
    public static final String KEY_TIMEOUT = "timeoutMillis";

    /**
     * One event per window and no timeout (0) until setTypeData sets them.
     */
    private int count = 1;
    private long timeoutMillis;

    public WindowType getType() {
        return WindowType.COUNT_BASED;
    }

    public int getCount() {
        return count;
    }

    public long getTimeoutMillis() {
        return timeoutMillis;
    }

    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_COUNT, String.valueOf(count));
        IDataUtil.put(c, KEY_TIMEOUT, String.valueOf(timeoutMillis));
        c.destroy();
        return data;
    }

    protected void setTypeData(IData typeData) {
        // The long is cast to int, so a count beyond int range wraps: 4294967297 becomes 1.
        count = (int) getLong(typeData, KEY_COUNT, count);
        timeoutMillis = getLong(typeData, KEY_TIMEOUT, timeoutMillis);
    }
}
