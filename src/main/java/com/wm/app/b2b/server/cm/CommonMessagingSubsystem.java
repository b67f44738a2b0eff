/*
 * Keeps one lazily created Common Messaging subsystem that holds the runtime configuration, the
 * trigger configuration and an optional client-side queue factory and admin pair. startUp
 * registers a quiesce handler and then builds both configurations; startClientSideQueue builds the
 * queue pair on demand; shutdown stops the runtime configuration and any queue factory. startUp
 * must run before shutdown, and each getter returns null until the call that fills its field has
 * run. The static getAliasesData reads the alias records from the configuration file through a new
 * ConfigurationIO on every call.
 */
package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.cm.consumer.TriggerConfiguration;
import com.wm.app.b2b.server.cm.producer.ClientSideQueueAdmin;
import com.wm.app.b2b.server.cm.producer.ClientSideQueueFactory;
import com.wm.app.b2b.server.quiesce.framework.QuiesceAssetHandler;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.CommonMessagingQuiesceHandler;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

import java.io.File;

/**  
 * This class manages Common Messaging configuration data and administration.
 */
public class CommonMessagingSubsystem {
    //-------------------------------------------------------------------------
    // Public static constants

    /** Flag that turns on/off the SSL code for MQTT v3 */
    public static final boolean MQTT3_SUPPORT_SSL = true;

    //-------------------------------------------------------------------------
    // Static data

    private static CommonMessagingSubsystem _singleton;

    //-------------------------------------------------------------------------
    // Instance data
    
    private RuntimeConfiguration _runtimeConfiguration;
    /**
     * Filled by startUp and built with a reference to this subsystem, so it can reach the runtime
     * configuration created just before it.
     */
    private TriggerConfiguration _triggerConfiguration;
    /**
     * Set only by startClientSideQueue, together with _csqAdmin; stays null if that method was
     * never called or the factory constructor threw.
     */
    private ClientSideQueueFactory _csqFactory;
    private ClientSideQueueAdmin _csqAdmin;

    private CommonMessagingSubsystem() {
    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances.
     */
    public static synchronized CommonMessagingSubsystem getInstance() {
        if (_singleton == null) {
            _singleton = new CommonMessagingSubsystem();
        }
        return _singleton;
    }

    public TriggerConfiguration getTriggerConfiguration() {
		return _triggerConfiguration;
	}

    /**
     * Method used for retrieving Common Messaging aliases configuration data. If <B>rootDir</B> argument is <B>null</B>,
     * the server home directory will be used for locating the configuration file.
     * 
     * @param rootDir Directory containing the <B>config</B> directory
     * @return aliases IData[]
     */
    public static IData[] getAliasesData(File rootDir) {
        // Each call reads the file again through a new reader, so it sees the file's current
        // contents, not a cached copy.
        ConfigurationIO configurationIO = new ConfigurationIO(rootDir);
        
        return configurationIO.getAliasesData();
    }

    public void startUp() {
        // The quiesce handler is registered before the configuration objects exist.
        QuiesceAssetHandler quiesceHandler = new CommonMessagingQuiesceHandler();
        QuiesceModeManager quiesceManager = QuiesceModeManager.getInstance();
        quiesceManager.registerHandler(quiesceHandler);
        
        JournalLogger.logDebug(0, 173);
        _runtimeConfiguration = new RuntimeConfiguration();
        _triggerConfiguration = new TriggerConfiguration(this);
    }
    
    public CommonMessagingSubsystem startClientSideQueue() {
        try {
            // The null check turns repeated calls into no-ops once the factory exists, and the
            // admin is only ever built in the same step as the factory.
            if (_csqFactory == null) {
                _csqFactory = new ClientSideQueueFactory();
                _csqAdmin = new ClientSideQueueAdmin();
            }
        }
        catch (Exception ex) {
            // Failures are logged, not thrown; if the factory was built but the admin constructor
            // threw, the factory stays set and later calls skip this block.
            JournalLogger.logCritical(41, 173, ex);
        }
        // Returning this allows chained calls such as
        // getInstance().startClientSideQueue().getClientSideQueueFactory().
        return this;
    }
    
    public void shutdown() {
        // Requires that startUp ran first, since _runtimeConfiguration is only assigned there.
        _runtimeConfiguration.shutdown();
        
        if (_csqFactory != null) {
            _csqFactory.shtdown();
        }
		
		JournalLogger.logInfo(1, 173);
	}
	
    
	public RuntimeConfiguration getRuntimeConfiguration() {
		return _runtimeConfiguration;
	}

	public ClientSideQueueFactory getClientSideQueueFactory() {
        return _csqFactory;
    }
	
	public ClientSideQueueAdmin getClientSideQueueAdmin() {
        return _csqAdmin;
    }

}
