package com.wm.app.log.impl.sc;

import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogFailureListener;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.core.config.plugins.util.PluginManager;

/**
 * The journal log manager whose consumers hand entries on to Log4j. It makes the pattern
 * converters of journal messages known to Log4j.
 */
public class SCLogManager implements JournalLogManager {

    static {
        // the pattern converters of journal messages (%scgComp and the like)
        PluginManager.addPackage("com.talrero.sc.logging.log4j2.pattern");
    }

    private final String id;
    private final List<JournalLogConsumer> consumers = new CopyOnWriteArrayList<>();
    private final List<JournalLogFailureListener> failureListeners = new CopyOnWriteArrayList<>();

    public SCLogManager(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public JournalLogProducer createProducer() {
        return new SCLogProducer(consumers);
    }

    public JournalLogConsumer createConsumer() {
        SCLogConsumer c = new SCLogConsumer(failureListeners);
        consumers.add(c);
        return c;
    }

    public void registerFailureNotify(JournalLogFailureListener listener) {
        if (listener != null) {
            failureListeners.add(listener);
        }
    }
}
