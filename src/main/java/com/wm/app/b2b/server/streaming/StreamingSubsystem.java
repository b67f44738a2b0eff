/*
 * Holds the process-wide singleton that owns the RuntimeConfiguration and TriggerConfiguration.
 * Both stay null until startUp creates them, and each startUp call replaces them with fresh
 * instances. getRuntimeConfiguration, getTriggerConfiguration and shutdown therefore depend on
 * startUp having run first; shutdown before startUp throws NullPointerException.
 */
package com.wm.app.b2b.server.streaming;

import com.wm.app.b2b.server.streaming.consumer.TriggerConfiguration;

/*
 * this is the starting point for all the activity related to a common messaging connector
 */
public class StreamingSubsystem {
    private static StreamingSubsystem _singleton;
    private RuntimeConfiguration _runtimeConfiguration;
    private TriggerConfiguration _triggerConfiguration;

    private StreamingSubsystem() {}

    public static synchronized StreamingSubsystem getInstance() {
        if (_singleton == null) {
            _singleton = new StreamingSubsystem();
        }

        return _singleton;
    }

    public TriggerConfiguration getTriggerConfiguration() {
        return _triggerConfiguration;
    }

    public void startUp() {
        _runtimeConfiguration = new RuntimeConfiguration();
        _triggerConfiguration = new TriggerConfiguration(this);
    }

    public void shutdown() {
        _runtimeConfiguration.shutdown();
    }

    public RuntimeConfiguration getRuntimeConfiguration() {
        return _runtimeConfiguration;
    }
}
