package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.FacilityInfo;

import java.util.Collection;

/**
 * The producer of the Log4j based journal log manager.
 */
public class SCLogProducer extends JournalLogProducer {

    /** The loader through which the texts of entries are looked up. */
    public static ClassLoader CLASS_LOADER;

    /** The facilities known to the server. */
    public static FacilityInfo facility_info;

    public SCLogProducer(Collection<JournalLogConsumer> consumers) {
        super(consumers);
    }
}
