package com.talrero.sc.auditing.api.config;

/**
 * An audit logger: its name, its destination, the queue it writes through (none when it writes
 * synchronously), whether records are validated, and an optional second output.
 */
public interface IWmLoggerConfig {

    String getName();

    void setName(String name);

    String getDestination();

    void setDestination(String destination);

    String getQueue();

    void setQueue(String queue);

    /** True when the logger writes through a queue. */
    boolean isAsynchronous();

    /** True when records go through a queue to the destination, as opposed to straight to it. */
    boolean isComposite();

    boolean getValidate();

    void setValidate(boolean validate);

    IWmAltOutputConfig getAltOutputConfig();

    void setAltOutputConfig(IWmAltOutputConfig config);
}
