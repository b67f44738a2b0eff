package com.wm.app.b2b.server;

import com.wm.util.Values;

import java.net.InetAddress;

/**
 * Interface which must be implemented by
 * user-listener handlers. A listener is used
 * to perform the following actions:
 * <p>
 * a) listen for client request
 * <p>
 * b) stopListening
 * <p>
 * c) prepare for shutdown without shutting down
 * <p>
 * d) finish
 * <p>
 * e) status
 * <p>
 * f) what package does listener reside in
 * <p>
 * g) what is listener&apos;s unique name
 */


public interface ServerListenerIf {
    /**
     * IP access modes
     *
     */
    /* set nothing */
    public static final int IPACCESS_MODE_UNDEFINED = 0;
    /* only listed addresses are allowed */
    public static final int IPACCESS_MODE_ALLOW = 1;
    /* listed addresses are denied */
    public static final int IPACCESS_MODE_DENY = 2;

    /**
     * Gets Port Alias
     *
     * @return port alias
     */
    String getPortAlias();

    /**
     * Gets port description
     *
     * @return description
     */
    String getDescription();

    /**
     * Gets port number, if port instance
     *
     * @return port num
     */
    int getPort();

    /**
     * Gets protocol name
     *
     * @return protocol name
     */
    String getProtocol();

    /**
     * Starts up listener
     *
     * @exception ServerListenerException
     */
    void startListening() throws ServerListenerException;

    /**
     * Test to see if the port is a listener
     *
     * @return true if port is a listener
     */
    boolean isListening();

    /**
     * Tells the listener to get ready for shutdown without shutting down.
     * stopListening() is used afterwards to actually stop the listener.
     */
    void preShutdown();


    /**
     * Close everything up and stop anything currently running.
     *
     * @exception ServerListenerException
     */
    void stopListening() throws ServerListenerException;

    /**
     * Releases resources before driver instance is reclaimed
     *
     * @exception ServerListenerException
     */
    void finish() throws ServerListenerException;

    /**
     * Returns panel status
     *
     * @return status
     */
    String getStatus();

    /**
     * Returns whether listener is primary or secondary listener of pair
     *
     * @return is primary listener
     */
    boolean isPrimary();

    /**
     * Returns a Values instance providing information needed
     * only by driver-listeners.
     *
     * @return listener properties
     */
    Values getProperties();

    /**
     * Returns key by which listener is referred.
     *
     * @return listener key
     */
    String getKey();

    /**
     * Returns the package which contains this listener.
     *
     * @return package from which listener came
     */
    String getPackage();

    /**
     * Returns a string which is guaranteed to be unique within the
     * a given &apos;&apos;protocol&apos;&apos;.
     *
     * @return unique ID
     */
    String getUniqueID();


     /**
     * Determine whether this listener is enabled.
     *
     * @return <code>true</code> if enabled, <code>false</code> otherwise.
     */
    boolean isEnabled();

    /**
     * General routine to check whether IP address is allowable
     * using either access or exclude access lists.
     *
     *  @param iaddr  inet address to test for accessibility
     *  @return whether access allowed
     *
     */
     boolean isAccessAllowed(InetAddress iaddr);

     /**
     * Returns an array of host names or addresses from listener&apos;s access list
     *
     * @param  isPrimary is primary listener
     * @return the primary or secondary list of access addresses for this listener
     */
     String[] getAccessList(boolean isPrimary);

     /**
     * Determine whether port has any entries in the access list
     * <p>
     *
     * @return true if the port has any entries in the access list
     */
     boolean hasAccessList();

     /**
     * Replaces the primary or secondary branch of this listener&apos;s access list with items
     * from an array of host names or addresses.
     *
     * @param  names         array of host names or addresses
     * @param  isPrimary     is primary listener
     */
     void setAccessList(String[] names, boolean isPrimary);

     /**
     * Returns service name associated with this listener which is
     * to be invoked in order to list host names.
     *
     * @param  isPrimary is primary listener
     * @return name of host list service
     */
     String getHostListService(boolean isPrimary);

     /**
     * Sets name of service from which names are requested
     *
     * @param name       name of service
     * @param isPrimary  is primary listener
     */
     void setHostListService(String name, boolean isPrimary);

     /**
     * Returns interval to run host list service
     *
     * @param  isPrimary is primary listener
     * @return the service interval
     */
     String getHostListServiceInterval(boolean isPrimary);

     /**
     * Sets the service interval.
     *
     * @param name       the interval
     * @param isPrimary  is primary listener
     */
     void setHostListServiceInterval(String name, boolean isPrimary);

     /**
     * Schedules list service at the interval specified.
     *
     * @param name       name of service
     * @param interval   interval
     * @param isPrimary  is primary listener
     * @exception ServerListenerException
     */
     void scheduleHostListServiceTask(String name, String interval, boolean isPrimary) throws ServerListenerException;

     /**
     * Invokes the host list service.
     *
     * @param  name         name of service
     * @param  host         host to search for
     * @return              the service result
     */
     String invokeHostListService(String name, String host);

     /**
     * Cancels any current host list service task running.
     *
     */
     void cancelHostListServiceTask();

     /**
     * Removes the association of a scheduled host list service and interval
     *
     *  @param  isPrimary  is primary listener
     */
     void removeHostListServiceAndInterval(boolean isPrimary);

     /**
     * Remove specified entries from the primary or secondary access list
     *
     * @param  names       entries to remove
     * @param  isPrimary is primary listener
     */
     void deleteFromAccessList(String names, boolean isPrimary);

     /**
     * Delete all entries in the primary or secondary access list
     *
     * @param  isPrimary is primary listener
     */
     void deleteAllAccessList(boolean isPrimary);

    /**
     * Determine whether IP address is to be included or excluded
     *
     * @return ALLOW or DENY
     */
     int getIPAccessMode();


    /**
     * Sets whether IP address is to be included or excluded
     *
     * @param  access_mode   ALLOW or DENY
     */
    void setIPAccessMode(int access_mode);

    /**
     * Indicates whether the listener is to be enabled.  Be sure to call
     * startListening() afterwards, if the listener is to be started as
     * well.
     *
     * @param  enabled  listener is enabled
     */
     void setEnabled(boolean enabled);

    /**
     * Tells the listener whether to wait until the server is in
     * active mode.
     *
     *  @param  b is wait for active mode
     */
     void setWaitForActiveMode(boolean b);
}
