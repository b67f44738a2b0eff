/*
 * Holds the time-based window's settings, the span and the grace period in milliseconds;
 * getTypeData stores both as decimal strings under windowSizeMillis and gracePeriodMillis, and
 * setTypeData parses them back through WindowConfig.getLong.
 */
package com.wm.streamprocessing.windowing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A window of the events whose time falls in one span, waiting a grace period for late events.
 */
public class TimeWindowConfig extends WindowConfig {

    public static final String KEY_WINDOW_SIZE = "windowSizeMillis";
    public static final String KEY_GRACE_PERIOD = "gracePeriodMillis";

    /**
     * A one-second window with no grace period until setTypeData sets them.
     */
    private long windowSizeMillis = 1000L;
    private long gracePeriodMillis;

    public WindowType getType() {
        return WindowType.TIME_BASED;
    }

    public long getWindowSizeMillis() {
        return windowSizeMillis;
    }

    public long getGracePeriodMillis() {
        return gracePeriodMillis;
    }

    public IData getTypeData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, KEY_WINDOW_SIZE, String.valueOf(windowSizeMillis));
        IDataUtil.put(c, KEY_GRACE_PERIOD, String.valueOf(gracePeriodMillis));
        c.destroy();
        return data;
    }

    protected void setTypeData(IData typeData) {
        // A missing key keeps the current value; text that isn't a number makes getLong throw
        // NumberFormatException.
        windowSizeMillis = getLong(typeData, KEY_WINDOW_SIZE, windowSizeMillis);
        gracePeriodMillis = getLong(typeData, KEY_GRACE_PERIOD, gracePeriodMillis);
    }
}
