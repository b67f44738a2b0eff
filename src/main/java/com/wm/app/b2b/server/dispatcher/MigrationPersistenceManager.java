package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.util.JournalLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Moves the messages of the stores of an earlier dispatcher configuration into the current ones
 * and acknowledges them in their old store once they are processed. Messages taken from an old
 * store are registered with the store they came from.
 */
public class MigrationPersistenceManager {

    /** message id -> old store that still holds the message */
    private static final Map<String, Object> _pending = Collections.synchronizedMap(new HashMap<String, Object>());

    private MigrationPersistenceManager() {
    }

    /**
     * Prepares the migration of the default store: when no migration is under way the default
     * store counts as migrated.
     */
    public static void migrate() throws PersistenceException {
        if (Configurator.getMigratingState() == 0) {
            Configurator.setDefaultStoreMigrationStatus(true);
        }
    }

    /** Registers a message taken from an old store, to be acknowledged there later. */
    public static void register(DispatcherMessage msg, Object oldStore) {
        if (msg != null && msg.getMsgID() != null) {
            _pending.put(msg.getMsgID(), oldStore);
        }
    }

    /** Ends the migration into the trigger queues once no message of an old store is pending. */
    public static void copyToQueues() {
        if (_pending.isEmpty() && Configurator.getMigratingState() != 0) {
            JournalLogger.logDebug(62, 98, "MigrationPersistenceManager: migration complete");
            Configurator.setMigratingState(0);
        }
    }

    /** Acknowledges a migrated message: it no longer needs its old store. */
    public static void ackMessage(DispatcherMessage msg) {
        if (msg != null && msg.getMsgID() != null) {
            _pending.remove(msg.getMsgID());
        }
    }
}
