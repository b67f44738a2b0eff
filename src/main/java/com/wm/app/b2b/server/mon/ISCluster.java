package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * ISObject that represents the Cluster
 * This class should implement the ISCluster monitoring interface.
 *
 */

public class ISCluster extends OMIManagedObject
{
    final static NSName query_cluster = 
	NSName.create("wm.server.query:getClusterSettings");

    /**
     * Creates a ISCluster object representing this deployment.
     * This will not yet setup up the objects on its own,
     * but just represents them.
     */
    static ISCluster 
	create()
	throws 
	ResourceAccessException,
	ISMException
    {
	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);

	if (out == null) {
            return null;
	}

        IDataCursor idc = out.getCursor();
	// A null result from the settings service, a missing cluster-aware key, or any value that does
	// not parse as true all produce no ISCluster object. Callers must handle null.
	if (! idc.first("watt.server.cluster.aware")) {
	    return null;
	}
	// Boolean.parseBoolean treats anything other than a case-insensitive "true", including null,
	// as false.
	boolean clusterAware = Boolean.parseBoolean((String) idc.getValue());

        if (clusterAware == false) {
	    return null;
	}

	// The cluster uses the server's own key as its system name, so getResourceName returns the
	// same value.
	String systemName = Config.getProperty("watt.server.key");

	MessageKey displayName = 
	    new MessageKey(systemName);

	MessageKey objectDescription= 
	    new MessageKey(
		Util.getStringFromBundle(ISMExceptionBundle.IS_CLUSTER),
		ISMExceptionBundle.IS_CLUSTER);

	MessageKey contactInfo = 
	    new MessageKey(
		Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
		ISMExceptionBundle.CONTACT_LOCATION);

	MessageKey implementationVendor= 
	    new MessageKey(
	        Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
		ISMExceptionBundle.IMPL_VENDOR);

	MessageKey implementationVersion= 
	    new MessageKey(
		Build.getVersion());

	// The status is OPERATIONAL only when the settings contain a "hosts" entry. The content of
	// that entry is not checked.
	MessageKey objectStatus = getClusterStatus(Values.use(out));

	long lastStatusChange = System.currentTimeMillis();

	return new ISCluster(systemName,displayName, objectDescription, 
			     contactInfo, implementationVendor, 
			     implementationVersion, objectStatus, 
			     lastStatusChange);

    }

    ISCluster(String systemName, MessageKey displayName, MessageKey objectDescription,
	      MessageKey contactInfo, MessageKey implementationVendor,
	      MessageKey implementationVersion, MessageKey objectStatus, 
	      long lastStatusChange)
    {
	super(displayName, objectDescription, contactInfo, implementationVendor,
	      implementationVersion, objectStatus, lastStatusChange, systemName);
    }

    static MessageKey getClusterStatus(Values props)
    {
	// The null check covers getObjectStatus, which passes Values.use(out) even when the service
	// call failed and out stayed null.
	if (props == null) {
	    return new MessageKey(
         	Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_FAILED));
	} 

	Object hosts = props.get("hosts");
	if(hosts != null) 
	    return new MessageKey("OPERATIONAL",
		ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
	return new MessageKey("FAILED",
		ISMExceptionBundle.OBJECT_STATUS_FAILED);
    }

    /**
     * Return the status of the Cluster.
     * 
     * @return 	status of the ISCluster.
     * 		The valid values are: FAILED, OPERATIONAL.
     */
    public String getObjectStatus()
    {
	IData in = IDataFactory.create();
	IData out = null;
	try {
	    out = Util.serviceInvoke(query_cluster, in);
	} catch (Exception e) {}
	MessageKey status = getClusterStatus(Values.use(out));
	return status == null ? null : status.getDefaultValue();
    }
	
    /**
     * Return the system-wide unique name of the Cluster.
     * 
     */
    public String getSystemName()
    {
	return gSystemName;
    }

    /**
     * get the name of the current node
     * 
     */
    String getNodeIdentity() throws ISMException
    { 
	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
            return null;
	}

        // The query result is used only to decide whether to return null. The name itself comes
        // from ClusterManager.
        return ClusterManager.getNodeName();
    }

    /**
     * get the cluser refresh rate
     * @return int always 0
     * @throws ISMException if unable to fetch this attribute.
     */
    public int getClusterRefresh() throws ISMException 
    {
	IData in = IDataFactory.create();
	// The service is invoked only for its side effects or exceptions. The returned value is fixed
	// at 0.
	Util.serviceInvoke(query_cluster, in);
	return 0;
    }

    /**
     * get the session timeout
     * @return int session timeout of Clusters
     * @throws ISMException if unable to fetch this attribute.
     */
    public int getSessionTimeout() throws ISMException 
    {
	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
            return 0;
	}

        IDataCursor idc = out.getCursor();
	if (! idc.first("watt.server.cluster.SessTimeout")) {
	    // When the settings omit the timeout, the general session timeout is narrowed to int.
	    return (int)StateManager.getTimeout();
	}

	// A non-numeric value throws NumberFormatException.
	return Integer.parseInt((String) idc.getValue());
    }

    /**
     * Gets an array of port numbers that this server listens on for
     * Load Balancing with the given protocol for cluster.
     *
     * @return an array of Load Balancing port numbers if server listens on them,
     *				    or null if this Cluster has no defined Load Balancing ISPorts.
     * @throws ISMException The exception that may be thrown.
     */

    int[] getLoadBalancingPorts(String protocol) throws ISMException 
    {
	// The listener type that marks a load-balancing port depends on the server's internal build
	// version.
	String filter = "proxy";
	if(Build.getInternalVersion() >= Build.CONGO_VERSION)
	    filter = "loadbal";

	Hashtable table = ISPort.getListenerList(protocol);
	Vector ports = new Vector();
	Enumeration en = table.keys();
	while(en.hasMoreElements())
	{
	    boolean isISProxy = false;

	    String listenerKey = (String)en.nextElement();
	    String pkg = (String)table.get(listenerKey);
	    IData listenerProps = ISPort.getListenerProps(listenerKey, pkg);

	    IDataCursor idc = listenerProps.getCursor();
	    String listenerType = null, listenerPort = null;
	    if(idc.first("listenerType")) {
		listenerType = (String)idc.getValue();
		if(filter.equalsIgnoreCase(listenerType)) {
		    isISProxy = true;
		}
	    }

	    // The port is read for every listener, even those that will be skipped.
	    idc.first("port");
	    listenerPort = ISPort.getPortNumber(idc.getValue());

	    if(isISProxy == true) {
		ports.addElement(listenerPort);
	    }

	}

	int[] iPorts = null;

	if(ports.size() > 0) 
	{
	    iPorts = new int[ports.size()];
	    for(int j=0; j<ports.size(); j++) {
		// The port strings are parsed in the order the hashtable enumerates them, so the array
		// order is not defined. An empty result gives null, not an empty array.
		iPorts[j] = Integer.parseInt((String)(ports.elementAt(j)));
	    }
	}

        return iPorts;
    }


    /**
     * Returns a list of the Load Balancing ports that this Cluster 
     * have configured.
     * @return int[] A list of the Load Balancing ports that this cluster has configured
     * @throws ISMException on misc errors
     */
    public int[] getLBHTTPPorts() throws ISMException 
    {
	return getLoadBalancingPorts("HTTP");
    }

    /**
     * Returns a list of the Load Balancing ports that this Cluster 
     * have configured.
     * @return int[] A list of the Load Balancing ports that this cluster has configured
     * @throws ISMException on misc errors
     */
    public int[] getLBHTTPSPorts() throws ISMException 
    {
	return getLoadBalancingPorts("HTTPS");
    }

    /**
     * get the list of host names of Cluster Members.
     * @return String[] get the host names of all integration servers.
     * @throws ISMException if unable to fetch this attribute.
     */
    public String[] getClusterMembers() throws ISMException 
    {
	IData in = IDataFactory.create();
	IData out = Util.serviceInvoke(query_cluster, in);
	if (out == null) {
            return null;
	}
	IDataCursor idc = out.getCursor();
	if( ! idc.first("hosts") ) {
	    return null;
	}
	Values hosts[] = (Values[])idc.getValue();

	if(hosts == null || hosts.length == 0)
	    return null;

	String shosts[] = new String[hosts.length];
	// This default is used only when no primary listener exists.
	String priport = "5555"; // this should never be needed normally
	
	ServerListenerIf sli = ListenerAdmin.getPrimaryListener();
	if(sli != null)
	    priport = String.valueOf(sli.getPort());
 	// Every member is paired with this server's primary port, not with that member's own port. For
 	// example, host "a" with primary port 5555 gives "a:5555".
 	for(int i=0; i<hosts.length; i++) 
	    shosts[i] = IPAddressUtil.concatHostAndPortString(hosts[i].getString("host"), priport);

	return shosts;
    }

    boolean permitGet()
    {
	// Reads are allowed only when the caller may invoke the cluster query, and each allowed read
	// is audit logged.
	if (! Util.permitInvoke(query_cluster)) {
	    return false;
	}
	Util.auditLog(query_cluster);
	return true;
    }

    boolean permitSet()
    {
	return true;
    }

    /**
     * Get the resource name for this managed object.
     * For ISClusters, the resource name is system name of the cluster.
     * 
     */
    String getResourceName()
    {
	return getSystemName();
    }



	
/**
 * Adds an event subscriber to the Integration Server.
 * Once added, the event subscriber receives the notifications
 * from Integration Server. The subscriber itself should implement
 * com.wm.app.b2b.server.mon.event.ISEventSubscriber which has a method 
 * void processEvent(ISEvent evt). Integration Server upon 
 * receiving a notification object, dispatches it to ISEventSubscriber object 
 * set by the user via processEvent() method.
 *
 * @param	ISEventSubscriber object to be set for receiving the notifications
 * @throws 	ISMInvParamException if specified event type is not
 *          supported by this Manager.
 */
public static void subscribe(ISEventSubscriber ise)
					throws ISMInvParamException 
{
	// The subscriber is wrapped so that it receives every event type.
	MatchAllEvents mae = new MatchAllEvents(ise);

	ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
	// Subscribing and unsubscribing must use the same value, 10, for the entry to match.
	evtMgr.subscribe(10, mae);
}

/**
 * Removes an event subscriber to the Integration Server
 * that was setup originally with subscribe() method.
 *
 * @param	ISEventSubscriber The event subscriber that 
 * needs to be removed.
 * @throws 	ISMInvParamException if specified event type is 
 *		not supported by this Manager.
 */
public static void unsubscribe(ISEventSubscriber ise)
					throws ISMInvParamException 
{
	// Removal creates a new wrapper, so it relies on MatchAllEvents comparing equal by the wrapped
	// subscriber.
	MatchAllEvents mae = new MatchAllEvents(ise);
	ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
	evtMgr.unsubscribe(10, mae);
}

}
