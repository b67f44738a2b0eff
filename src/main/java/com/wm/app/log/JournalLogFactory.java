/*
 * Picks and builds the journal log manager named by the properties. MGR_TYPE selects the kind and
 * MGR_ID names the manager; only the common kind uses the id. The basic manager keeps one consumer
 * list and one failure-listener list. Each producer it creates holds the consumer list itself, and
 * each consumer holds the failure-listener list.
 */
package com.wm.app.log;

import com.wm.app.log.impl.sc.SCLogManager;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Creates the journal log manager that the properties ask for: the Log4j based one (common) or a
 * basic one whose consumers receive plain entries.
 */
public class JournalLogFactory {

    public static final String MGR_TYPE = "journal.manager.type";
    public static final String MGR_ID = "journal.manager.id";
    public static final String MGR_TYPE_BASIC = "basic";
    public static final String MGR_TYPE_COMMON = "common";

    public static JournalLogManager createManager(Properties props) throws JournalLogException {
        // A null Properties or an absent type both give the common manager. The match is
        // case-sensitive, so a value such as "Basic" ends in the exception below.
        String type = props == null ? MGR_TYPE_COMMON : props.getProperty(MGR_TYPE, MGR_TYPE_COMMON);
        String id = props == null ? null : props.getProperty(MGR_ID);
        // The id may be null here, and SCLogManager keeps it as given.
        if (MGR_TYPE_COMMON.equals(type)) {
            return new SCLogManager(id);
        }
        if (MGR_TYPE_BASIC.equals(type)) {
            return new BasicManager();
        }
        throw new JournalLogException("Unknown journal log manager type: " + type);
    }

    /**
     * Hands every entry to its consumers as it is.
     */
    static class BasicManager implements JournalLogManager {
        /**
         * Producers keep a reference to this very list, not a copy. A consumer created after a
         * producer therefore still gets that producer's entries, and the copy-on-write list lets
         * producers iterate while consumers are being added.
         */
        final List<JournalLogConsumer> consumers = new CopyOnWriteArrayList<>();
        /**
         * Consumers share this list, so listeners registered after a consumer exists still hear of
         * its failures.
         */
        final List<JournalLogFailureListener> failureListeners = new CopyOnWriteArrayList<>();

        public JournalLogProducer createProducer() {
            return new JournalLogProducer(consumers);
        }

        public JournalLogConsumer createConsumer() {
            JournalLogConsumer c = new JournalLogConsumer(failureListeners);
            consumers.add(c);
            return c;
        }

        public void registerFailureNotify(JournalLogFailureListener listener) {
            // Null listeners are dropped, so failureNotify never calls a null.
            if (listener != null) {
                failureListeners.add(listener);
            }
        }
    }
}
