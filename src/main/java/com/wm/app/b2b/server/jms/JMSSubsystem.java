package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerConfiguration;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.jms.producer.ClientSideQueueFactory;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.io.File;

/**
 * The JMS subsystem: its connection aliases (the runtime configuration), the JMS triggers and
 * the client side queues in which messages wait while their provider is unavailable.
 */
public class JMSSubsystem {

    private static JMSSubsystem _instance;

    private RuntimeConfiguration _runtimeConfiguration;
    private JMSTriggerConfiguration _triggerConfiguration;
    private ClientSideQueueFactory _csqFactory;
    private ClientSideQueueAdmin _csqAdmin;

    private JMSSubsystem() {
    }

    public static synchronized JMSSubsystem getInstance() {
        if (_instance == null) {
            _instance = new JMSSubsystem();
        }
        return _instance;
    }

    /** The settings of the aliases in jms.cnf under the folder; none where there is no file. */
    public static IData[] getAliasesData(File rootDir) {
        IData[] aliases = new ConfigurationIO(rootDir).getAliasesData();
        return aliases != null ? aliases : new IData[0];
    }

    /**
     * Sets the subsystem up: the client side queues first (the aliases open theirs when they are
     * made), then the trigger configuration and the aliases.
     */
    public synchronized void init() {
        if (_runtimeConfiguration != null) {
            return;
        }
        try {
            _csqFactory = new ClientSideQueueFactory();
            _csqAdmin = new ClientSideQueueAdmin();
        } catch (Exception e) {
            JournalLogger.logCritical(999, 134, "JMS client side queue not available: " + e);
        }
        _triggerConfiguration = new JMSTriggerConfiguration(this);
        _runtimeConfiguration = new RuntimeConfiguration(Server.getHomeDir());
    }

    /** Starts the connections of the enabled aliases. */
    public synchronized void start() {
        init();
        _runtimeConfiguration.startup();
    }

    public synchronized void shutdown() {
        if (_runtimeConfiguration != null) {
            _runtimeConfiguration.shutdown();
        }
        if (_csqFactory != null) {
            _csqFactory.shtdown();
        }
    }

    public synchronized RuntimeConfiguration getRuntimeConfiguration() {
        return _runtimeConfiguration;
    }

    public synchronized JMSTriggerConfiguration getJMSTriggerConfiguration() {
        return _triggerConfiguration;
    }

    public synchronized ClientSideQueueFactory getClientSideQueueFactory() {
        return _csqFactory;
    }

    public synchronized ClientSideQueueAdmin getClientSideQueueAdmin() {
        return _csqAdmin;
    }
}
