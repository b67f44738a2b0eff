package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * @exclude
 * The interface to a trigger.
 */
public interface Trigger
{
	/**
	 * The trigger state.
	 */
    public enum State
    {
        ENABLED("Enabled"), 
        SUSPENDED("Suspended"),
        DISABLED("Disabled"),
        /**
         * TEMP_DISABLED is displayed as "Disabled*", which tells it apart from DISABLED.
         */
        TEMP_DISABLED("Disabled*");

        private String displayName;
        State(String display)
        {
            displayName = display;
        }
        public String toString()
        {
            return displayName;
        }
    }

    /**
     * The reasons a failure type could be recorded.
     */
    public enum FailureType 
    {
        RUNTIME_ERROR("Trigger Failure"),
        ALIAS_ERROR("Connection Alias Error"),
        /**
         * INVALID has no display text, so toString returns null for it.
         */
        INVALID;

        String display;
        FailureType()
        {
            display = null;
        }
        FailureType( String value )
        {
            display = value;
        }
        public String toString()
        {
            return display;
        }
    }

    /**
	 * Returns the name of the trigger.
	 *
	 * @return the name of the trigger.
	 */
    String getName();

    /**
     * Returns the name of the alias associated to the trigger.
     *
     * @return the name of the alias associated to the trigger.
     */
    String getAliasName();

    /**
     * Starts the trigger.
     *
     * @throws  Exception
     */
    void startTrigger() throws Exception;

    /**
     * Informs the trigger that it is going to be stopped.
     */
    void prepareToStopTrigger();

    /**
     * Stops the trigger.
     *
     * @param unsubscribe if true, the trigger unsubscribes from the destination.
     */
    void stopTrigger(boolean unsubscribe);

    /**
     * Stops the trigger.
     *
     * @param timeout the time to wait for the trigger to stop.
     */
    void stopTrigger(int timeout);

    /**
     * Returns true if the trigger is enabled. Otherwise false is returned.
     *
     * @return true if the trigger is enabled. Otherwise false is returned.
     */
    boolean isEnabled();
    /**
     * Returns true if the trigger is running. Otherwise false is returned.
     *
     * @return true if the trigger is running. Otherwise false is returned.
     */
    boolean isRunning();

    /**
     * Returns the trigger's state as Data.
     *
     * @return the trigger's state as Data.
     */
    IData getAsData();

    /**
     * Returns detailed trigger's state as Data.
     *
     * @param getDetailedStats true to obtain the detailed stats table for the trigger
     * @return trigger's state as Data.
     */
    IData getAsData(boolean getDetailedStats);

    /**
     * Sets the last error condition.
     *
     * @param failure
     * @param type
     */
    void setLastError(Throwable failure, Trigger.FailureType type);

    /**
     * Processes an incoming message when a notification is fired to a trigger.
     * 
     * @param msg
     * @throws Exception
     */
    void processMessage(MessageWrapper msg) throws Exception;

    /**
     * Returns the execution user for this trigger
     *
     * @return user
     */
    String getExecuteUser();

    /**
     * Returns the Session used to execute this trigger.
     *
     * @return session
     */
    Session getServerSession();

    //Clean up all resources.
    void destroy();

    /**
     * Indicates whether the trigger is suspended.
     */
    boolean isSuspended();

    /**
     * Suspends the trigger.
     */
    void suspend();

    /**
     * Enables the trigger.
     * @throws Exception
     */
    void enable() throws Exception;

    /**
     * Disables the trigger.
     * @throws Exception
     */
    void disable() throws Exception;

    /**
     * Returns the status of the trigger
     */
    Listener.Status getStatus();

    /**
     * Returns the State of the trigger
     */
    State getState();

    /**
     * Method to register oneself within the scheduling component.  This
     * method is intended to be called after the trigger has been created
     * by the configuration.
     * @return true if the trigger was registered.
     */
    boolean register();

    /**
     * Returns the service associated to the Trigger, if any.
     * @return name of the service associated
     */
    NSName getService();

    /**
     * Returns the TriggerControl instance for this trigger
     */
    TriggerControl getTriggerControl();

    /**
     * Returns the Protocol specific information as a data object.
     * @return the Protocol specific information as a data object.
     */
    IData getProtocolInfo();

    /**
     * Returns a short name defining the messaging protocol.
     * The name must be descriptive to ensure it can be differentiated from others.
     * @return the name defining the messaging protocol.
     */
    String getProtocolType();

    /*
    * Allow the Trigger Manager to unsubscribe
    */
    void unsubscribe();

    /**
     * Returns the destinations of the trigger.
     */
    String[] getDestinations();

    /**
     * Returns the action taken when redelivery of a message fails.
     */
	int getRedeliveryFailureAction();

    /**
     * Returns the name of the Resource Monitoring service.
     * @return a NSName that identifies the resource monitoring service
     */
    NSName getResourceMonitoringSvcName();
}
