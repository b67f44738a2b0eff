package com.zallador.is.monitor.lucene;

import com.zallador.is.monitor.api.API;
import com.zallador.is.monitor.api.EventType;

/**
 * Helpers of the monitoring engine.
 */
public final class Utils {

    private Utils() {
    }

    /** Whether the engine's log level lets messages of the level through. */
    public static boolean isLogLevel(EventType level) {
        return level.ordinal() >= API.get().getSettings().getLogLevel().ordinal();
    }
}
