package com.wm.app.b2b.server.jms.consumer;

import com.zallador.msc.Features;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSEndpointManager;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class JMSTriggerFacade {
  /**
   * Reference to the underlying JMSTrigger object.
   */
  private JMSTrigger _trigger = null;
  
  /**
   * Reference to the JMSTrigger used for buffering initial property values
   * and building a new trigger.
   */
  private JMSTrigger _triggerBuffer = null;
  
  /**
   * GroupId associated with this trigger.
   * Used only in the Web UI, does not affect the trigger in any way.
   */
  private String _groupId = null;
  
  /**
   * ParentId associated with this trigger.
   * Used only in the Web UI, does not affect the trigger in any way.
   */
  private String _groupParentId = null;

  private static JMSTriggerConfiguration _triggerConfig;

  private static RuntimeConfiguration _runtimeConfig;

  private final static String _bundleName = "com.wm.app.b2b.server.jms.resources.JMSBundle";

  public final static String GROUP_TAG_DEFAULT = "WMTG";
  private final static String GROUP_TAG_FROM_CONFIG = Config.getProperty("watt.server.jms.trigger.groupTag");
  static String GROUP_TAG;
  
  static {
    // Static setup runs once, when the class is first used. If the subsystem is not ready it only
    // logs an error, and later calls fail on the null configuration.
    _triggerConfig = JMSSubsystem.getInstance().getJMSTriggerConfiguration();

    _runtimeConfig = JMSSubsystem.getInstance().getRuntimeConfiguration();
    
    if (_triggerConfig == null || _runtimeConfig == null) {
      Exception e = new Exception("JMS Subsystem was not properly initialized");
      Server.logError(e);
    }
    
    // A blank or missing setting turns grouping off. Any other value gets a leading "_", for
    // example "X" becomes "_X" and "_X" is kept.
    if (GROUP_TAG_FROM_CONFIG == null || GROUP_TAG_FROM_CONFIG.trim().length() < 1) {
        GROUP_TAG = null;
    } else {
    	if (GROUP_TAG_FROM_CONFIG.startsWith("_")) {
    		GROUP_TAG = GROUP_TAG_FROM_CONFIG;
    	} else {
    		GROUP_TAG = "_" + GROUP_TAG_FROM_CONFIG;
    	}
    }
    
  }

  
  /**
   * Constructs a JMSTriggerFacade by retrieving the JMSTrigger with the specified 
   * triggerName from the cache.
   * @param triggerName the String name of the desired JMSTrigger.
   * @exception JMSSubsystemException thrown if the specified JMSTrigger is
   *                                  null or cannot be found in the cache
   */
  public JMSTriggerFacade(String triggerName) 
    throws JMSSubsystemException
  {
    if (triggerName == null || triggerName.length() < 1) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                                    "triggerName");
    }

    _trigger = _triggerConfig.getJMSTrigger(triggerName);
    if (_trigger == null) {
      throw new JMSSubsystemException(JMSBundle.JMS_TRIGGER_NOT_FOUND, triggerName);
    }
  }

  /**
   * Constructs a JMSTriggerFacade with no parameter validation.
   * 
   * This is used during the createTrigger() method to initialize the _triggerBuffer.
   */
  public JMSTriggerFacade()
  {
  }
  
  /**
   * Constructs a JMSTriggerFacade for the specified JMSTrigger.
   * @param trigger the JMSTrigger to associate with this Facade.
   * @exception JMSSubsystemException thrown if the specified JMSTrigger is null.
   */
  protected JMSTriggerFacade(JMSTrigger trigger)
    throws JMSSubsystemException
  {
    if (trigger == null) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER,
                                    "trigger");
    }

    _trigger = trigger;
  }

  /**
   * Returns the fully-qualified NSName of the trigger.
   * @return The String name of the trigger.
   */
  public String getTriggerName() {
    // Getters on a facade with no trigger return null, 0 or false rather than throwing.
    if (_trigger == null) return null;

    return _trigger.getNSName().getFullName();
  }

  /**
   * Returns the acknowledgement mode for messages consumed by this trigger.
   * @return The acknowledge mode of this trigger, or 0 if there is no trigger.
   */
  public int getAcknowledgeMode() {
    if (_trigger == null) return 0;

    return _trigger.getAcknowledgeMode();
  }
  
  /**
   * Returns the alias name.
   * @return The String alias name.
   */
  public String getAliasName() {
    if (_trigger == null) return null;

    return _trigger.getAliasName();
  }

  /**
   * Returns the JMS Trigger type.
   * 
   * @return The JMS Trigger Type (1 for a SOAP enabled JMS Trigger), or 0 if there
   *         is no trigger.
   */
  public int getJmsTriggerType() {
    if (_trigger == null) return 0;

    return _trigger.getJmsTriggerType();
  }
  
  /**
   * Returns the batch size.
   * @return An integer value representing the batch size of the trigger.
   */
  public int getBatchSize() {
    if (_trigger == null) return 0;

    return _trigger.getBatchSize();
  }

  /**
   * Indicates whether or not the service associated with this trigger allows multiple 
   * concurrent threads of execution.
   * @return true if the trigger allows concurrent processing; false otherwise.
   */
  public boolean isConcurrent() {
    if (_trigger == null) return false;

    return _trigger.allowsConcurrent();
  }

  /**
   * Returns the total number of running threads associated with this trigger.
   * @return The total number of running threads associated with this trigger.
   */
  public int getConsumersCurrentThreadCount() {
    if (_trigger == null) return 0;

    return _trigger.getConsumersCurrentThreadCount();
  }

  /**
   * Indicates whether or not this trigger is currently enabled.
   * @return true if the trigger is currently enabled; false otherwise.
   */
  public boolean isEnabled() {
    if (_trigger == null) return false;

    return _trigger.isEnabled();
  }

  /**
   * Returns the name of the user that this trigger uses to execute services.
   * @return The String name of the ExecuteUser.
   */
  public String getExecuteUser() {
    if (_trigger == null) return null;

    return _trigger.getExecuteUser();
  }

  /**
   * Returns a list of JMSDestinationFilterPair objects describing the jms destinations
   * that are associated with this trigger.
   * @return An ArrayList of JMSDestinationFilterPairs describing the destinations
   *         associated with this trigger.
   */
  public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs() {
    if (_trigger == null) return null;

    return _trigger.getDestinationFilterPairs();
  }

  /**
   * Indicates whether or not in-doubt detection is turned on or not.
   * @return The value of inDoubtDetection.
   */
  public boolean getInDoubtDetection() {
    if (_trigger == null) return false;

    return _trigger.getInDoubtDetection();
  }

  /**
   * Returns the amount of time this trigger will wait for other triggers to arrive
   * before declaring the join has timed out.
   * @return The amount of time before the join declares a timeout.
   */
  public long getJoinTimeout() {
    if (_trigger == null) return 0;

    return _trigger.getJoinTimeout();
  }
  
  /**
   * Returns the type of trigger join logic this trigger uses.
   * @return The trigger join logic.
   */
  public int getJoinType() {
    if (_trigger == null) return 0;

    return _trigger.getJoinType();
  }
  
  /**
   * Returns the last error that occurred when attempting to enable this trigger.
   * @return The last error that occurred when attempting to enable this trigger.
   */
  public Throwable getLastError() {
    if (_trigger == null) return null;

    return _trigger.getLastError();
  }
  
  /**
   * Returns the maximum threads for this trigger.
   * @return The threads for this trigger.
   */
  public int getMaxConcurrentThreads() {
    if (_trigger == null) return 0;

    return _trigger.getMaxConcurrentThreads();
  }
  
  /**
   * Returns the maximum number of delivery attempts for this trigger.
   * @return The number of delivery attempts for this trigger.
   */
  public int getMaxDeliveryAttempts() {
    if (_trigger == null) return 0;

    return _trigger.getMaxDeliveryAttempts();
  }
  
  /**
   * Returns the prefetch size for this trigger.
   * @return The prefetch size for this trigger.
   */
  public int getPrefetchSize() {
    if (_trigger == null) return 0;

    return _trigger.getPrefetchSize();
  }

  /**
   * Returns the connection count for this trigger.
   * @return The connection count for this trigger.
   */
  public int getConnectionCount() {
    if (_trigger == null) return 0;

    return _trigger.getConnectionCount();
  }
  
  /**
   * Returns the redelivery delay for this trigger.
   * @return The redelivery delay for this trigger.
   */
  public long getRedeliveryDelay() {
    if (_trigger == null) return 0;

    return _trigger.getRedeliveryDelay();
  }
  
  /**
   * Returns the redelivery failure action for this trigger.
   * @return The redelivery failure action for this trigger.
   */
  public int getRedeliveryFailureAction() {
    if (_trigger == null) return 0;

    return _trigger.getRedeliveryFailureAction();
  }
  
  /**
   * Returns the resolution history time to live for this trigger.
   * @return The resolution history time to live for this trigger.
   */
  public long getResolutionHistoryTTL() {
    if (_trigger == null) return 0;

    return _trigger.getResolutionHistoryTTL();
  }
  
  /**
   * Returns the resolver service name for this trigger.
   * @return The resolver service name for this trigger.
   */
  public NSName getResolverServiceName() {
    if (_trigger == null) return null;

    return _trigger.getResolverServiceName();
  }
  
  /**
   * Returns the resolve with history for this trigger.
   * @return The resolve with history for this trigger.
   */
  public boolean getResolveWithHistory() {
    if (_trigger == null) return false;

    return _trigger.getResolveWithHistory();
  }
  
  /**
   * Returns the resource monitoring service name for this trigger.
   * @return The resource monitoring service name for this trigger.
   */
  public NSName getResourceMonitoringSvcName() {
    if (_trigger == null) return null;

    return _trigger.getResourceMonitoringSvcName();
  }
  
  /**
   * Returns the routing rules for this trigger.
   * @return The routing rules for this trigger.
   */
  public ArrayList<JMSRoutingRule> getRoutingRules() {
    if (_trigger == null) return null;

    return _trigger.getRoutingRules();
  }
  
  /**
   * Returns the suspend on error for this trigger.
   * @return The suspend on error for this trigger.
   */
  public boolean getSuspendOnError() {
    if (_trigger == null) return false;

    return _trigger.getSerialSuspendOnError();
  }
  
  /**
   * Returns the state of this trigger: 0 (enabled), 1 (disabled), 2 (suspended),
   * or another value for a failed trigger.
   * If the trigger is enabled but not running the state will still be enabled.
   * The running status of the trigger should be checked using getStatusLocalizedString().
   * @return The state of this trigger, or 0 if there is no trigger.
   */
  public int getState() {
    if (_trigger == null) return 0;

    return _trigger.getState();
  }

  /**
   * Returns a string describing the running status of this trigger, which will be
   * one of the following:
   * <ul>
   * <li>"Running";</li>
   * <li>"Not Running (trigger failed)";</li>
   * <li>"Not Running (alias not connected)";</li>
   * <li>"Not Running (trigger disabled)";</li>
   * <li>"Not Running (trigger suspended)".</li>
   * </ul>
   * It is possible to have a status of "Not Running" while the state 
   * of the trigger is still "Enabled."
   * @return The trigger status string.
   */
  public String getStatusLocalizedString() {
    String stateLocalizedString;
    // Unlike most getters, this one and getStatus do not check for a null trigger.
    if (_trigger.getState() == 0) {
      // A running count of -1 means no consumer. An enabled trigger is therefore "Running" only
      // when the count is 0 or more.
      if (_trigger.getConsumersCurrentThreadCount() > -1) {
        stateLocalizedString = "Running";
      } else if (_trigger.getLastError() != null) {
        stateLocalizedString = "Not Running (trigger failed)";
      } else {
        stateLocalizedString = "Not Running (alias not connected)";
      }
    } else {
      if (_trigger.getState() == 1) {
        stateLocalizedString = "Not Running (trigger disabled)";
      } else if (_trigger.getState() == 2) {
        stateLocalizedString = "Not Running (trigger suspended)";
      } else {
        stateLocalizedString = "Not Running (trigger failed)";
      }
    }
    return stateLocalizedString;
  }

  /**
   * Returns the current status of the trigger.
   * @return The current status of the trigger, which will be one of the following:
   * <UL>
   *   <li>0 (enabled)</li>
   *   <li>1 (disabled)</li>
   *   <li>2 (enabled, consumer suspended)</li> 
   * </UL>
   */
  public int getStatus() {
    if (_trigger.isEnabled()) {
      // An enabled trigger whose consumer is suspended reports 2. This differs from getState,
      // which reports its own suspended state.
      return _trigger.isConsumerSuspended() ? 2 : 0;
    } else
      return 1;
  }

  /**
   * Returns the state of the trigger, which will be one of the following:
   * <UL>
   *   <li>"Enabled"</li>
   *   <li>"Disabled"</li>
   *   <li>"Suspended"</li>
   * </UL>
   */
  public String getStateLocalizedString() {
    String statusLocalizedString;
    int status = getStatus();
    if (status == 0) {
      statusLocalizedString = "Enabled";
    } else if (status == 1) {
      statusLocalizedString = "Disabled";
    } else {
      statusLocalizedString = "Suspended";
    }
    return statusLocalizedString;
  }

  /**
   * Returns the localized state of the trigger (enabled, disabled or suspended),
   * based on getStatus().
   * @return The localized state of the trigger.
   */
  public String getLocalizedState() {
    ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
    String localizedState;
    int status = getStatus();
    if (status == 0) {
      localizedState = BundleUtil.getString(bundle, "3");
    } else if (status == 1) {
      localizedState = BundleUtil.getString(bundle, "4");
    } else {
      localizedState = BundleUtil.getString(bundle, "5");
    }
    return localizedState;
  }

  /**
   * Returns the total number of throttled threads for this trigger.
   * @return The total number of threads.
   */
  public int getTotalThrottledThreads() {
    if (_trigger == null) return 0;

    return _trigger.getTotalThrottledThreads();
  }
  
  /**
   * Sets the acknowledge mode.
   * @param acknowledgeMode the acknowledgement mode for messages consumed by this 
   *                        trigger.
   */
  public void setAcknowledgmentMode(int acknowledgeMode) 
  {
    initTriggerBuffer();
    _triggerBuffer.setAcknowledgeMode(acknowledgeMode);
  }

  /**
   * Sets the alias name.
   * @param aliasName the new String alias name.
   */
  public void setAliasName(String aliasName) {
    initTriggerBuffer();
    _triggerBuffer.setAliasName(aliasName);
  }

  /**
   * @param jmsTriggerType the new JMS Trigger Type (1 for a SOAP enabled JMS Trigger).
   */
  public void setJmsTriggerType(int jmsTriggerType) {
    initTriggerBuffer();
    _triggerBuffer.setJmsTriggerType(jmsTriggerType);
  }
  
  /**
   * Sets the batch size.
   * @param batchSize an integer value representing the batch size of the trigger.
   */
  public void setBatchSize(int batchSize) {
    initTriggerBuffer();
    _triggerBuffer.setBatchSize(batchSize);
  }

  /**
   * Sets the "concurrent" property.  
   * @param flag if true, the service associated with this trigger allows multiple 
   *             concurrent threads of execution; if false, the service allows only one 
   *             thread of execution.
   */
  public void setConcurrent(boolean flag) {
    initTriggerBuffer();
    _triggerBuffer.setConcurrent(flag);
  }

  /**
   * Sets the Destination Filter pairs for this trigger.
   * @param pairs An ArrayList of JMSDestinationFilterPairs describing the jms 
   *                          destinations associated with this trigger.
   */
  public void setDestinationFilterPairs(ArrayList<JMSDestinationFilterPair> pairs) {
    initTriggerBuffer();
    _triggerBuffer.setDestinationFilterPairs(pairs);
  }
  
  /**
   * Enables or disables the trigger.
   * @param enabled if true, the trigger is enabled; if false, the trigger is disabled.
   */
  public void setEnabled(boolean enabled) {
    initTriggerBuffer();
    _triggerBuffer.setEnabled(enabled);
  }
  
  /**
   * Sets the name of the user that this trigger uses to execute services.
   * @param executeUser the String name of the ExecuteUser.
   */
  public void setExecuteUser(String executeUser) {
    initTriggerBuffer();
    _triggerBuffer.setExecuteUser(executeUser);
  }

  /**
   * Sets the in-doubt detection flag.
   * @param flag the new inDoubtDetection value.
   */
  public void setInDoubtDetection(boolean flag) {
    initTriggerBuffer();
    _triggerBuffer.setInDoubtDetection(flag);
  }

  /**
   * Sets the amount of time this trigger will wait for other triggers to arrive
   * before declaring the join has timed out.
   * @param timeout The amount of time before the join declares a timeout.
   */
  public void setJoinTimeout(long timeout) {
    initTriggerBuffer();
    _triggerBuffer.setJoinTimeout(timeout);
  }
  
  /**
   * Sets the type of trigger join logic this trigger uses.
   * @param joinType The trigger join logic.
   */
  public void setJoinType(int joinType) {
    initTriggerBuffer();
    _triggerBuffer.setJoinType(joinType);
  }
  
  /**
   * Sets the maximum threads for this trigger.
   * @param maxConcurrent The threads for this trigger.
   */
  public void setMaxConcurrentThreads(int maxConcurrent) {
    initTriggerBuffer();
    _triggerBuffer.setMaxConcurrentThreads(maxConcurrent);
  }
  
  /**
   * Sets the maximum number of delivery attempts for this trigger.
   * @param maxRedeliveryAttempts The number of delivery attempts for this trigger.
   */
  public void setMaxDeliveryAttempts(int maxRedeliveryAttempts) {
    initTriggerBuffer();
    _triggerBuffer.setMaxDeliveryAttempts(maxRedeliveryAttempts);
  }
  
  /**
   * Sets the prefetch size for this trigger.
   * @param prefetchSize The prefetch size for this trigger.
   */
  public void setPrefetchSize(int prefetchSize) {
    initTriggerBuffer();
    _triggerBuffer.setPrefetchSize(prefetchSize);
  }
  
  /**
   * Sets the connection count for this trigger.
   * @param connectionCount The connection count for this trigger.
   */
  public void setConnectionCount(int connectionCount) {
    initTriggerBuffer();
    _triggerBuffer.setConnectionCount(connectionCount);
  }
  
  /**
   * Sets the redelivery delay for this trigger.
   * @param redeliveryDelay The redelivery delay for this trigger.
   */
  public void setRedeliveryDelay(long redeliveryDelay) {
    initTriggerBuffer();
    _triggerBuffer.setRedeliveryDelay(redeliveryDelay);
  }
  
  /**
   * Sets the redelivery failure action for this trigger.
   * @param redeliveryFailureAction The redelivery failure action for this trigger.
   */
  public void setRedeliveryFailureAction(int redeliveryFailureAction) {
    initTriggerBuffer();
    _triggerBuffer.setRedeliveryFailureAction(redeliveryFailureAction);
  }
  
  /**
   * Sets the resolution history time to live for this trigger.
   * @param ttl The resolution history time to live for this trigger.
   */
  public void setResolutionHistoryTTL(long ttl) {
    initTriggerBuffer();
    _triggerBuffer.setResolutionHistoryTTL(ttl);
  }
  
  /**
   * Sets the resolver service name for this trigger.
   * @param name The resolver service name for this trigger.
   */
  public void setResolverServiceName(NSName name) {
    initTriggerBuffer();
    _triggerBuffer.setResolverServiceName(name);
  }

  /**
   * Sets the resolve with history for this trigger.
   * @param flag The resolve with history for this trigger.
   */
  public void setResolveWithHistory(boolean flag) {
    initTriggerBuffer();
    _triggerBuffer.setResolveWithHistory(flag);
  }
  
  /**
   * Sets the resource monitoring service name for this trigger.
   * @param resourceMonitoringSvcName The resource monitoring service name for this trigger.
   */
  public void setResourceMonitoringSvcName(NSName resourceMonitoringSvcName) {
    initTriggerBuffer();
    _triggerBuffer.setResourceMonitoringSvcName(resourceMonitoringSvcName);
  }
  
  /**
   * Sets the routing rules for this trigger.
   * @param rules The routing rules for this trigger.
   */
  public void setRoutingRules(ArrayList<JMSRoutingRule> rules) {
    initTriggerBuffer();
    _triggerBuffer.setRoutingRules(rules);
  }
  
  /**
   * Sets the suspend on error for this trigger.
   * @param flag The suspend on error for this trigger.
   */
  public void setSuspendOnError(boolean flag) {
    initTriggerBuffer();
    _triggerBuffer.setSuspendOnError(flag);
  }
  
  /**
   * Set the WSD Endpoint Name for this trigger.
   * @param wseAliasName The Name of the WSD Endpoint.
   */
  public void setWseAliasName(String wseAliasName) {
    initTriggerBuffer();
    _triggerBuffer.setWseAliasName(wseAliasName);
  }
  
  /**
   * Sets the groupId.
   * @param groupId A String that defines the groupId. This groupId is used in the Web UI to
   *                organize and display a group of associated triggers.
   */
  private void setGroupId(String groupId) {
    _groupId = groupId;
  }
  
  /**
   * Sets the groupParentId.
   * @param groupParentId A String that defines the groupParentId. This groupId is used in
   *                      the Web UI to organize and display a group of associated
   *                      triggers.
   */
  private void setGroupParentId(String groupParentId) {
    _groupParentId = groupParentId;
  }

  /**
   * If there is no trigger buffer defined, this method creates a new one.
   */
  private void initTriggerBuffer() {
    // The buffer is created once. Later setters edit the same buffer, so all changes build up
    // until updateTrigger or createTrigger.
    if (_triggerBuffer == null) {
      IData triggerBufferData = null;
      // With no trigger, the buffer starts as an empty trigger node: node_type plus an empty
      // "trigger" node, and no name yet.
      if (_trigger == null) {
        triggerBufferData = IDataFactory.create();
        IDataCursor tbdc = triggerBufferData.getCursor();
        tbdc.insertAfter("node_type", NSTrigger.TYPE);

        // -- create the "trigger" node
        IData triggerDisplayData = IDataFactory.create();
        tbdc.insertAfter("trigger", triggerDisplayData);
        tbdc.destroy();
       } else {
         // The snapshot is taken under the trigger's lock so it is not read while the trigger
         // itself changes it.
         synchronized(_trigger) {
           triggerBufferData = _trigger.getAsData();
        }
      }
      _triggerBuffer = new JMSTrigger(triggerBufferData);
    }
  }

  /**
   * Updates this trigger using the values that have been set via the various set methods.
   * @exception JMSSubsystemException thrown if this method fails.
   */
  public void updateTrigger()
    throws JMSSubsystemException
  {
    // This reads the live trigger's type, not the buffered one, so setting type 1 in the buffer is
    // not checked here.
    if (getJmsTriggerType() == 1 && !Features.isAvailable("WebServices")) {
        String exceptionMessage = Features.getExceptionMessage("WebServices");
        throw new JMSSubsystemException(JMSBundle.SOAP_JMS_FEATURE_NOT_AVAILABLE, new String[] { _trigger.getName(), exceptionMessage });
    } 
    
    // With no setters called there is nothing to apply, and updating is a no-op.
    if (_triggerBuffer == null) {
      return;
    }

    if (_trigger == null) {
      throw new JMSSubsystemException(JMSBundle.CANNOT_UPDATE_TRIGGER);
    }

    // -- validate the trigger buffer
    _triggerBuffer.validate();

    // -- check whether the WSD needs to be reloaded after this update
    boolean shouldReloadWSD = _trigger.shouldForceWSDReload(_triggerBuffer);

    // -- the trigger buffer keeps the package of the original trigger
    _triggerBuffer.setPackage(_trigger.getPackage());

    // -- update the running trigger
    _trigger.updateTriggerData(_triggerBuffer.getAsData());
    if (shouldReloadWSD) {
      refreshWSD();
    }
  }

  /**
   * Creates a JMSTrigger using the values that have been set via the various set 
   * methods.
   * @exception JMSSubsystemException thrown if this method fails.
   */
  public void createTrigger(String triggerName, String triggerPackage) throws JMSSubsystemException {
    if (triggerName == null || triggerName.length() < 1) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerName");
    }
    
    if (triggerPackage == null || triggerPackage.length() < 1) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "triggerPackage");
    }
    
    // Names must be valid namespace names and include a ':' separating folder and trigger, for
    // example "folder:trigger".
    if (NSName.validateName(triggerName) != null) {
      throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NSNAME, triggerName);
    }
    
    if (triggerName.indexOf(':') == -1) {
      throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NAME, triggerName);
    }
    
    com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(triggerPackage);
    if (pkg == null) {
      throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_PACKAGE, new String[] { triggerName, triggerPackage });
    }
    
    if (_triggerConfig.doesTriggerExist(triggerName)) {
      throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_DUP_TRIGGER, triggerName);
    }
    
    // On a fresh facade there is no live trigger, so getJmsTriggerType returns 0 and this check
    // never fires for a new trigger.
    if (getJmsTriggerType() == 1 && !Features.isAvailable("WebServices")) {
        String exceptionMessage = Features.getExceptionMessage("WebServices");
        throw new JMSSubsystemException(JMSBundle.SOAP_JMS_FEATURE_NOT_AVAILABLE, new String[] { triggerName, exceptionMessage });
    }
    
    try {
      // -- get the current trigger buffer's data and add the node_nsName
      // -- which was not present at the time the buffer was created
      initTriggerBuffer();
      IData bufferData = _triggerBuffer.getAsData();
      IDataCursor bufferCr = bufferData.getCursor();
      IDataUtil.put(bufferCr, "node_nsName", triggerName);
      bufferCr.destroy();
      
      // -- create a new JMSTrigger with this IData
      JMSTrigger trigger = new JMSTrigger(bufferData);
      
      //-- set the package for the new JMSTrigger
      trigger.setPackage(pkg);

      //-- validate the JMSTrigger
      trigger.validate();
      
      // -- check the permissions
      NSName nsName = NSName.create(triggerName);
      NSName ifcName = nsName.getInterfaceNSName();
      // A name without an interface part skips the permission check.
      if (ifcName != null &&  !ACLManager.writeAclExtendedCheck(ifcName)) {
        throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INSUFFICIENT_PERMISSION, triggerName);
      }
      
      // -- add this node to the current Namespace
      Namespace serverNS = Namespace.current();
      // Order matters: namespace node, package store, dependency manager, then trigger
      // configuration. A failure partway through leaves the earlier steps in place.
      serverNS.putNode(trigger);
      
      // -- add this node to the associated package
      try {
        pkg.getStore().addToNode(nsName, "node.ndf", trigger.getAsData());
        // The node data is kept as a deep copy so it is not tied to the object just written to the
        // store.
        trigger.setNodeData(IDataUtil.deepClone(trigger.getAsData()));
      } catch (IOException ioe) {
        throw new JMSSubsystemException(ioe);
      }
      
      // register the trigger with the DependencyManager
      DependencyManager dependencyManager = NSDependencyManager.current();
      dependencyManager.register(trigger);

      // -- Update the JMSTriggerConfiguration
      _triggerConfig.registerTrigger(trigger);
    } catch (JMSSubsystemException ex) {
      // On failure the buffer is cleared, so later setters start from a fresh buffer. An
      // IOException is wrapped first, so it clears the buffer too.
      _triggerBuffer = null;
      throw ex;
    }
  }

  /**
   * Suspends the JMSTrigger's consumer container.
   * @exception Exception thrown if this method fails.
   */
  public void suspendTrigger()
    throws Exception
  {
    if (_trigger != null) {
      _trigger.suspendTrigger();
    }
  }

  /**
   * Resumes the JMSTrigger's consumer container.
   * @exception Exception thrown if this method fails.
   */
  public void resumeTrigger()
    throws Exception
  {
    if (_trigger != null) {
      _trigger.resumeTrigger();
    }
  }

  /**
   * Prepares the JMSTrigger's consumer container to be disabled.
   * Once this method has been called, the disableTrigger() method can be called to 
   * complete the disable.
   * @exception Exception thrown if this method fails.
   */
  public void prepareToDisableTrigger()
    throws Exception
  {
    if (_trigger != null) {
      _trigger.prepareToStopTrigger();
    }
  }
  
  /**
   * Stops the JMSTrigger's consumer container.
   * @exception Exception thrown if this method fails.
   */
  public void disableTrigger()
    throws Exception
  {
    if (_trigger != null) {
      // -- disable without requesting an automatic restart
      boolean restart = false;
      _trigger.disableTrigger(restart);
    }
  }

  /**
   * Starts the JMSTrigger's consumer container.
   * @exception Exception thrown if this method fails.
   */
  public void enableTrigger()
    throws Exception
  {
    if (_trigger != null) {
      if (_trigger.getJmsTriggerType() == 1
          && !Features.isAvailable("WebServices")) {
        String exceptionMessage = Features.getExceptionMessage("WebServices");
        throw new JMSSubsystemException(JMSBundle.SOAP_JMS_FEATURE_NOT_AVAILABLE, new String[] { _trigger.getName(), exceptionMessage });
      } else if (!_trigger.isEnabled() ||
                 (_trigger.isEnabled() && !_trigger.isConsumerStarted()))
      {
        _trigger.enableTrigger();
      } else if (_trigger.isConsumerSuspended()) {
        _trigger.resumeTrigger();
      }
    }
  }

  /**
   * Returns a sorted list of ALL enabled and disabled JMSTrigger names in the 
   * JMSTriggerCache.
   * @return a sorted list of ALL enabled and disabled JMSTrigger names in the 
   *         JMSTriggerCache
   */
  public static String[] getSortedJMSTriggerNames() {
    return _triggerConfig.getSortedJMSTriggerNames();
  }

  /**
   * Returns a sorted array of the names of all the triggers that are associated
   * with the specified alias name.
   * @param aliasName the String aliasName 
   * @return a sorted list of all the triggers associated with the specified alias.
   */
  public static String[] getSortedJMSTriggerNamesForAlias(String aliasName)
  {
    return _triggerConfig.getSortedJMSTriggerNamesForAlias(aliasName);
  }
  
  /**
   * Returns a sorted list of all the JMSTriggers with a specific Trigger type
   * in the JMSTriggerCache.
   * @param jmsTriggerType
   *        The jms trigger type that we are searching for.
   *         A -1 is used as a flag to return all jms triggers regardless of 
   *         trigger type.
   * @return a sorted list of the matching JMSTrigger names in the JMSTriggerCache.
   */
  public static String[] getSortedJMSTriggerNames(int jmsTriggerType) {
    // A type of -1 returns all triggers, whatever their type.
    if (jmsTriggerType == -1) {
      return _triggerConfig.getSortedJMSTriggerNames();
    }
    return _triggerConfig.getSortedJMSTriggerNames(jmsTriggerType);
  }

  /**
   * Get the data of all the jms triggers, sorted by trigger name, together with
   * the thread settings.
   * @return An IData containing an array of all jms triggers and the settings.
   * @exception JMSSubsystemException
   *            thrown if there is an error retrieving data for a JMS Trigger.
   */
  public static IData getAllAsData()
  throws JMSSubsystemException {

    String[] triggerNames = getSortedJMSTriggerNames();
    List<TriggerHeaderData> sortedListOfTriggerHeaderData = new ArrayList<TriggerHeaderData>();
    int standardTriggerCount = 0;
    int soapTriggerCount = 0;

    // -- create a new IData[] by constructing a facade for each trigger in the
    // -- trigger cache, retrieving its data, and adding it to the array
    IData[] triggerDataAry = new IData[triggerNames.length];
    for (int i = 0; i < triggerNames.length; i++) {
      // A facade is built per name so group ids stay null for ungrouped listing.
      JMSTriggerFacade fac = new JMSTriggerFacade(triggerNames[i]);
      // Every cached trigger gets a facade. One missing between listing and lookup throws
      // JMSSubsystemException and aborts the whole call.
      triggerDataAry[i] = fac.getAsData();
      if (fac.getJmsTriggerType() == 1) {
        soapTriggerCount++;
      } else {
        standardTriggerCount++;
      }
    }

    // -- create an IData bucket
    IData data = IDataFactory.create();
    IDataCursor dc = data.getCursor();

    // -- put the array of triggers into the bucket
    IDataUtil.put(dc, "triggerDataList", triggerDataAry);

    // -- get the config settings for threads
    IData settingsData = IDataFactory.create();
    IDataCursor settingsCursor = settingsData.getCursor();
    settingsCursor.insertAfter("processingThrottle", _triggerConfig.getProcessingThrottle());
    settingsCursor.insertAfter("threadPoolThrottle", _triggerConfig.getThreadPoolThrottle());
    settingsCursor.insertAfter("threadPoolMaxThreads", _triggerConfig.getThreadPoolsMaxThreadCount());

    // A count key is written only if it is above zero, so a missing key means zero.
    if (standardTriggerCount > 0) {
      settingsCursor.insertAfter("standardTriggerCount", standardTriggerCount);
    }
    if (soapTriggerCount > 0) {
      settingsCursor.insertAfter("soapTriggerCount", soapTriggerCount);
    }
    settingsCursor.destroy();

    // -- put the settings into the bucket
    dc.insertAfter("settings", settingsData);
    // -- clean up
    dc.destroy();

    return data;
  }

  public static String[] searchTriggers(String triggerFilterValue, String aliasFilterValue, String destinationFilterValue) throws JMSSubsystemException {
    // Getting customized list from breakIntoGroups function and
    // extracting the result

    ArrayList<String> triggerList = new ArrayList<String>();
    String[] triggerNames = getSortedJMSTriggerNames();

    List<TriggerHeaderData> headerList = breakIntoGroups(triggerNames, triggerFilterValue, aliasFilterValue, destinationFilterValue);

    for (TriggerHeaderData header : headerList) {
      // A group header stands for its members only. Its own name is not returned unless it is also
      // a member, which it is when a plain trigger with that exact name exists.
      if (header.isGroupHeader() != true) {
        triggerList.add(header.getName());	
      } else {
        for (String triggerName : header.getGroup().keySet()) {
          triggerList.add(triggerName);
        }
      }
    }

    return triggerList.toArray(new String[triggerList.size()]);
  }

  /**
   * Get an array of all the jms triggers data sorted by group names.
   * @return An IData representation of an array of all jms triggers sorted by group
   *         names.
   * @exception JMSSubsystemException
   *            thrown if there is an error retrieving data for a JMS Trigger.
   */
  public static IData getAllAsDataWithGroupings(String triggerFilterValue, String aliasFilterValue, String destinationFilterValue)
  throws JMSSubsystemException {
    String[] triggerNames = getSortedJMSTriggerNames();
    ArrayList<IData> triggerDataList = new ArrayList<IData>();
    int standardTriggerCount = 0;
    int soapTriggerCount = 0;

    List<TriggerHeaderData> sortedListOfTriggerHeaderData = breakIntoGroups(triggerNames, triggerFilterValue, aliasFilterValue, destinationFilterValue);

    for (TriggerHeaderData header : sortedListOfTriggerHeaderData) {
      // A group header's own data comes first, then its members, giving a flat list in which each
      // header precedes its group.
      triggerDataList.add(header.getMetadata().getData());
      if (!header.isGroupHeader()) {
        // Type 0 counts as standard and any other type as SOAP. getAllAsData instead counts type 1
        // as SOAP and any other type as standard.
        if (header.getMetadata().getJmsTriggerType() == 0) {
          standardTriggerCount++;
        } else {
          soapTriggerCount++;
        }

      }
      if (header.isGroupHeader()) {
        Map<String, TriggerMetadata> group = header.getGroup();
        if (group != null) {
          for (TriggerMetadata metadata : group.values()) {
            triggerDataList.add(metadata.getData());
            // This counts by the header's trigger type, not each member's, so a mixed group is
            // counted as a single type.
            if (header.getMetadata().getJmsTriggerType() == 0) {
              standardTriggerCount++;
            } else {
              soapTriggerCount++;
            }
          }
        }
      }
    }

    IData[] triggerDataAry = triggerDataList.toArray(new IData[triggerDataList.size()]);

    // -- create an IData bucket
    IData data = IDataFactory.create();
    IDataCursor dc = data.getCursor();

    // -- put the array of triggers into the bucket
    IDataUtil.put(dc, "triggerDataList", triggerDataAry);

    // -- get the config settings for threads
    IData settingsData = IDataFactory.create();
    IDataCursor settingsCursor = settingsData.getCursor();
    settingsCursor.insertAfter("processingThrottle", _triggerConfig.getProcessingThrottle());
    settingsCursor.insertAfter("threadPoolThrottle", _triggerConfig.getThreadPoolThrottle());
    settingsCursor.insertAfter("threadPoolMaxThreads", _triggerConfig.getThreadPoolsMaxThreadCount());

    if (standardTriggerCount > 0) {
      settingsCursor.insertAfter("standardTriggerCount", standardTriggerCount);
    }
    if (soapTriggerCount > 0) {
      settingsCursor.insertAfter("soapTriggerCount", soapTriggerCount);
    }
    settingsCursor.destroy();

    // -- put the settings into the bucket
    dc.insertAfter("settings", settingsData);
    // -- clean up
    dc.destroy();

    return data;
  }

  static List<TriggerHeaderData> breakIntoGroups(String[] ary)
  throws JMSSubsystemException {
    return breakIntoGroups(ary, null, null, null);
  }

  static List<TriggerHeaderData> breakIntoGroups(String[] ary, String triggerFilterValue, String aliasFilterValue, String destinationFilterValue)
  throws JMSSubsystemException {
    List<String> sortedListOfAllTriggers = Arrays.asList(ary);
    Map<String, TriggerHeaderData> triggerMap = new LinkedHashMap<String, TriggerHeaderData>();
    boolean hasHeader = false;

    // this loop is only setting up what contains a header and what doesn't
    // it doesn't collect actual data for the triggers besides the ones that are
    // added as headers
    for (String triggerName : sortedListOfAllTriggers) {
      if (triggerName == null) {
        continue;
      }
      // Grouping happens only when watt.server.jms.trigger.groupTag is set. With GROUP_TAG null
      // every trigger is listed on its own.
      if (GROUP_TAG != null && triggerName.contains(GROUP_TAG)) { // search for the magic group tag

        hasHeader = true; // mark that we found a group at least

        // Group key is the name up to the first occurrence of GROUP_TAG. With tag "_WMTG",
        // "a:b_WMTG_1" gives key "a:b", and the plain trigger "a:b" joins that same group.
        String firstPartOfTriggerName = triggerName.substring(0, triggerName.indexOf(GROUP_TAG));
        boolean addGroupTriggers = false;

        // Since the sorted names are walked in order, a plain trigger that shares the prefix may
        // already be stored as a non-group entry. It is removed and replaced by a group header, so
        // the plain trigger is listed once, as a group member.
        if (triggerMap.containsKey(firstPartOfTriggerName)) { // check hashmap
          if (triggerMap.get(firstPartOfTriggerName).isGroupHeader() == false) { // check group boolean in hashmap
            triggerMap.remove(firstPartOfTriggerName);
            TriggerMetadata metadata = new TriggerMetadata(firstPartOfTriggerName); // populate trigger data
            triggerMap.put(firstPartOfTriggerName, new TriggerHeaderData(firstPartOfTriggerName, true, new LinkedHashMap<String, TriggerMetadata>(),
                                                                         metadata)); // store first part as trigger header with group info
            addGroupTriggers = true;
          }
        } else if (triggerMap.containsKey(firstPartOfTriggerName) == false) {
          // add group trigger based on first part of trigger name
          TriggerMetadata metadata = new TriggerMetadata(firstPartOfTriggerName); // populate trigger
          // data
          triggerMap.put(firstPartOfTriggerName, new TriggerHeaderData(firstPartOfTriggerName, true, new LinkedHashMap<String, TriggerMetadata>(),
                                                                       metadata)); // store first part
          // as trigger header with
          // group info
          addGroupTriggers = true;
        }

        // Group members are collected only once per header: when the header is first created here,
        // or when it replaces a plain entry. Later tagged names with the same prefix reuse the
        // members gathered then.
        if (addGroupTriggers) {
          // add in the group triggers
          TriggerHeaderData thd = triggerMap.get(firstPartOfTriggerName);
          TriggerMetadata headerMetadata = thd.getMetadata();
          Map<String, TriggerMetadata> triggersInSameGroup = thd.getGroup();
          // keep track of all aliases and destinations separately to compile them later...
          StringBuilder aliasBuffer = new StringBuilder();
          StringBuilder destBuffer = new StringBuilder();

          // A second pass over every name picks up all members of this group at once, whether or
          // not they come before the current name. The containsKey test keeps duplicate names from
          // being fetched twice.
          for (String searchedTriggerName : sortedListOfAllTriggers) {
            // add all triggers that contain this group tag
            if ((searchedTriggerName != null
                && (searchedTriggerName.startsWith(firstPartOfTriggerName+GROUP_TAG) ||
                 searchedTriggerName.equals(firstPartOfTriggerName))) && 
                 !triggersInSameGroup.containsKey(searchedTriggerName)) {
              // Each member gets a facade built from the cache; a trigger missing from the cache
              // throws JMSSubsystemException and aborts the whole grouping.
              TriggerMetadata metadata = new TriggerMetadata(searchedTriggerName);
              JMSTriggerFacade fac = new JMSTriggerFacade(searchedTriggerName);
              fac.setGroupId(null);
              fac.setGroupParentId(firstPartOfTriggerName);

              metadata.setAliasName(fac.getAliasName());
              metadata.setState(fac.getState());
              metadata.setStatus(fac.getStatus());
              metadata.setCurrentThreads(fac.getConsumersCurrentThreadCount());
              metadata.setMaxThreads(fac.getMaxConcurrentThreads());
              metadata.setData(fac.getAsData());
              metadata.setDestinations(fac.getDestinationsString());
              metadata.setProcessingMode(fac.getProcessingModeLocalizedString());
              metadata.setJmsTriggerType(fac.getJmsTriggerType());
              metadata.setLastError(fac.getLastError());

              triggersInSameGroup.put(searchedTriggerName, metadata);

              // compile alias names
              aliasBuffer.append(fac.getAliasName());
              aliasBuffer.append(",");
              // compile destinations
              destBuffer.append(fac.getDestinationsString());
              destBuffer.append(",");
            }
          }
          // set updated alias string using the appropriate builder
          // a new function tokenizes, removes duplicates, and sorts the strings
          // the aliases and destinations are kept separate until this point in case we ever need to
          // search for them separately
          headerMetadata.setAliasName(tokenizeRemoveDupsAndSort(aliasBuffer.toString()));
          // set updated destination string using the appropriate builder
          headerMetadata.setDestinations(tokenizeRemoveDupsAndSort(destBuffer.toString()));
        }
      } else { 
        // trigger does not have group tag, add to sorted map if it hasn't been added yet
        if (triggerMap.containsKey(triggerName) == false) {
          TriggerMetadata metadata = new TriggerMetadata(triggerName); // populate trigger
          // create a JMSTriggerFacade without group information and collect its data
          JMSTriggerFacade fac = new JMSTriggerFacade(triggerName);
          fac.setGroupId(null);
          fac.setGroupParentId(null);
          metadata.setJmsTriggerType(fac.getJmsTriggerType());
          metadata.setAliasName(fac.getAliasName());
          metadata.setDestinations(fac.getDestinationsString());
          metadata.setData(fac.getAsData());

          TriggerHeaderData header = new TriggerHeaderData(triggerName, false, null, metadata); // store 
          // as
          // trigger
          // header
          triggerMap.put(triggerName, header);
        }

      }
    }

    // here we want to search through all the triggers and return the ones whose
    // name, alias or destinations match the filters that are passed in
    // if no filter is passed in, it should just return the entire list
    List<TriggerHeaderData> headerDataList;
    // Filtering runs only if at least one filter is non-empty. A null or empty filter, or "*",
    // leaves that criterion as a match.
    if (((triggerFilterValue != null) && (triggerFilterValue.length() > 0)) || ((aliasFilterValue != null) && (aliasFilterValue.length() > 0))
        || ((destinationFilterValue != null) && (destinationFilterValue.length() > 0))) {
      headerDataList = new LinkedList<TriggerHeaderData>();
      for (TriggerHeaderData header : triggerMap.values()) {
        boolean match = true;
        String name = header.getName();
        String alias = header.getMetadata().getAliasName();
        String dest = header.getMetadata().getDestinations();

        // if we have a match, keep searching
        if ((match) && (name != null)) {
          if ((triggerFilterValue != null) && (triggerFilterValue.length() > 0) && !triggerFilterValue.equals("*")) {
            match = checkForMatch(name, triggerFilterValue, false);
          }
        }

        if ((match) && (alias != null)) {
          if ((aliasFilterValue != null) && (aliasFilterValue.length() > 0) && !aliasFilterValue.equals("*")) {
            // Alias and destination strings are comma lists, so checkForMatch is asked to also try
            // each token on its own.
            match = checkForMatch(alias, aliasFilterValue, true);
          }
        }

        if ((match) && (dest != null)) {
          if ((destinationFilterValue != null) && (destinationFilterValue.length() > 0) && !destinationFilterValue.equals("*")) {
            match = checkForMatch(dest, destinationFilterValue, true);
          }
        }

        if (match) {
          headerDataList.add(header);
        }
      }
    } else {
      // duplicate it
      headerDataList = new LinkedList<TriggerHeaderData>(triggerMap.values());
    }

    ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");

    // if we found headers, save the linked list as an IData
    if (hasHeader) {
      for (TriggerHeaderData header : headerDataList) {
        if (header.isGroupHeader()) {
          Map<String, TriggerMetadata> map = header.getGroup();
          Iterator<TriggerMetadata> metadataIterator = map.values().iterator();

          int enabledCount = 0;
          int suspendedCount = 0;
          int disabledCount = 0;
          int runningCount = 0;
          int notRunningSuspendedCount = 0;
          int notConnectedCount = 0;
          int notRunningDisabledCount = 0;
          int failedCount = 0;
          boolean areAnyTriggersConnected = false;
          int totalThreadCount = 0;
          String processingModeLocalizedString = null;
          int totalMaxThreads = 0;
          int totalThrottledMaxThreads = 0;
          int jmsTriggerType = 0;
          while (metadataIterator.hasNext()) {
            TriggerMetadata metadata = metadataIterator.next();
            int status = metadata.getStatus();
            // Groups are filtered before their summaries are built, so the summary is built only
            // for groups that passed the filter. The counts still cover every member of such a
            // group.
            if (metadata.getState() == 0) {
              enabledCount++;
            } else if (metadata.getState() == 1) {
              disabledCount++;
            } else {
              suspendedCount++;
            }

            // This mirrors getStatusLocalizedString for a single trigger, but it tests getStatus
            // rather than getState, so failed-state members land in the enabled or disabled
            // branches.
            if (metadata.getStatus() == 0) {
              if (metadata.getCurrentThreads() > -1) {
                runningCount++;
              } else if (metadata.getLastError() != null) {
                failedCount++;
              } else {
                notConnectedCount++;
              }
            } else if (metadata.getStatus() == 1) {
              notRunningDisabledCount++;
            } else if (metadata.getStatus() == 2) {
              notRunningSuspendedCount++;
            }

            // A current thread count of -1 means the consumer is not connected. Only counts of
            // zero or more are summed, and the group shows "-" if none are connected.
            if (metadata.getCurrentThreads() > -1) {
              areAnyTriggersConnected = true;
              totalThreadCount = totalThreadCount + metadata.getCurrentThreads();
            }

            // Members that differ in mode collapse to the fixed text "Concurrent, Serial".
            if (processingModeLocalizedString == null) {
              processingModeLocalizedString = metadata.getProcessingMode();
            } else if (!processingModeLocalizedString.equals(metadata.getProcessingMode())) {
              processingModeLocalizedString = "Concurrent, Serial";
            }
            int maxThreads = metadata.getMaxThreads();
            // Each member is throttled separately, so the total can differ from throttling the
            // summed total. Every member contributes at least 1.
            int throttledMaxThreads = calculateThrottledThreads(maxThreads);
            totalMaxThreads += maxThreads;
            totalThrottledMaxThreads += throttledMaxThreads;
            // The header takes the type of the last member iterated. A mixed group is reported
            // with whichever type came last.
            jmsTriggerType = metadata.getJmsTriggerType();
          } // end while loop of all metadata
          header.getMetadata().setJmsTriggerType(jmsTriggerType);
          // Set maximum threads string
          String maxThreadsString;
          // Reads "throttled(total)" when throttling lowers the count, for example "4(8)".
          if (totalMaxThreads == totalThrottledMaxThreads) {
            maxThreadsString = String.valueOf(totalMaxThreads);
          } else {
            maxThreadsString = (totalThrottledMaxThreads + "(" + totalMaxThreads + ")");
          }

          boolean isGroupRunning = false;
          String stateLocalizedString = "";
          String localizedState = "";
          // The group state is uniform only when every member agrees. Mixed groups report a
          // partial count such as "Enabled [2 of 3]".
          if (map.size() == enabledCount) {
            stateLocalizedString = "Enabled";
            localizedState = BundleUtil.getString(bundle, "3");
          } else if (map.size() == disabledCount) {
            stateLocalizedString = "Disabled";
            localizedState = BundleUtil.getString(bundle, "4");
          } else if (map.size() == suspendedCount) {
            stateLocalizedString = "Suspended";
            localizedState = BundleUtil.getString(bundle, "5");
          } else {

            if (enabledCount == 0) {
              if (suspendedCount > 0) {
                stateLocalizedString = "Suspended [" + suspendedCount + " of " + map.size() + "]";
              } else {
                // couldn't determine group state
                stateLocalizedString = "...";
              }
            } else {
              stateLocalizedString = "Enabled [" + enabledCount + " of " + map.size() + "]";
            }
          }

          // figure out group status: running, not running
          String statusLocalizedString = "";
          // The status stays "0" for running, failed, not-connected and mixed groups. Only uniform
          // disabled and suspended groups change it.
          String status = "0";
          String currentThreads = null;
          if (map.size() == runningCount) {
            statusLocalizedString = "Running";
            isGroupRunning = true;
          } else if (map.size() == failedCount) {
            statusLocalizedString = "Not Running (trigger failed)";
            currentThreads = "-1";
          } else if (map.size() == notRunningDisabledCount) {
            statusLocalizedString = "Not Running (trigger disabled)";
            status = "1";
          } else if (map.size() == notRunningSuspendedCount) {
            statusLocalizedString = "Not Running (trigger suspended)";
            status = "2";
          } else if (map.size() == notConnectedCount) {
            statusLocalizedString = "Not Running (alias not connected)";
            currentThreads = "-1";
          } else {
            if (runningCount > 0) {
              statusLocalizedString = "Running" + " [" + runningCount + " of " + map.size() + "]";
              currentThreads = "-1";
            } else {
              statusLocalizedString = "Not Running...";
              currentThreads = "-1";
            }
          }

          // create a string containing the distinct aliases
          String aliasNameString = header.getMetadata().getAliasName();

          // put name in some constraints instead of having it throw the whole layout off
          if (aliasNameString.length() > 51) {
            String s1 = aliasNameString.substring(0, 50);
            aliasNameString = s1 + "...";
          }

          // create a string containing the destinations
          String destNameString = header.getMetadata().getDestinations();
          if (destNameString.length() > 51) {
            String s1 = destNameString.substring(0, 50);
            destNameString = s1 + "...";
          }

          String currentThreadsLocalizedString;
          if (areAnyTriggersConnected) {
            currentThreadsLocalizedString = String.valueOf(totalThreadCount);
          } else {
            currentThreadsLocalizedString = "-";

          }
          // create a nested IData Object to store the data for the trigger
          IData triggerData = IDataFactory.create();
          IDataCursor dc = triggerData.getCursor();

          dc.insertAfter("jmsTriggerType", jmsTriggerType);
          dc.insertAfter("groupId", header.getName());
          dc.insertAfter("groupParentId", null);
          dc.insertAfter("aliasName", aliasNameString);
          dc.insertAfter("processingModeLocalizedString", processingModeLocalizedString);
          dc.insertAfter("currentThreadsLocalizedString", currentThreadsLocalizedString);
          dc.insertAfter("groupHeader", "true");
          dc.insertAfter("stateLocalizedString", stateLocalizedString);
          dc.insertAfter("localizedState", localizedState);
          dc.insertAfter("statusLocalizedString", statusLocalizedString);
          dc.insertAfter("status", status);
          if (currentThreads != null) {
            dc.insertAfter("currentThreads", currentThreads);
          }
          if (isGroupRunning) {
            dc.insertAfter("isGroupRunning", String.valueOf(isGroupRunning));
          }
          dc.insertAfter("destinationsString", destNameString);
          dc.insertAfter("maxThreadsString", maxThreadsString);

          // cleanup 1
          dc.destroy();

          // put the header trigger data into this nested value object
          IData headerTriggerData = IDataFactory.create();
          dc = headerTriggerData.getCursor();
          dc.insertAfter("trigger", triggerData);

          // put the nsName in the nested value object
          dc.insertAfter("node_nsName", header.getName());

          // cleanup 2
          dc.destroy();

          // The header's data is replaced by this synthetic node, shaped like getAsData output
          // under "trigger", so callers can list it alongside real triggers.
          header.getMetadata().setData(headerTriggerData); // store as trigger header with group
          // info
        }
      }
    }
    return headerDataList;
  }

  /**
   * Method that helps search for a string with certain wildcard characters ("*").
   * Returns true or false depending on whether we have a match or not
   * 
   * @param sourceString - the string that we are trying to match with
   * @param filterString - the string that might contain some wildcards
   * @param parseString - boolean denoting if we need to parse the source string or not
   * @return - returns true or false depending on whether we have a match or not
   */
  private static boolean checkForMatch(String sourceString, String filterString, boolean parseString) {
    boolean match = true;
    // if we have a match, keep searching
    if ((match) && (sourceString != null)) {
      if ((filterString != null) && (filterString.length() > 0) && !filterString.equals("*")) {
        // trailing and leading *
        if (filterString.startsWith("*") && filterString.endsWith("*")) {
          // A filter of "**" leaves an empty inner filter, which every source contains.
          String filter = filterString.substring(1, filterString.length() - 1);
          match = sourceString.contains(filter);
        } else if (filterString.startsWith("*")) {
          // leading *
          String filter = filterString.substring(1);
          match = sourceString.endsWith(filter);
          // When parseString is set, each trimmed comma-separated token is also tested. This lets
          // "q1" match the destination list "q0, q1".
          if (parseString && !match) {
            StringTokenizer st = new StringTokenizer(sourceString, ",");
            while (st.hasMoreTokens()) {
              String token = st.nextToken();
              if (token.trim().endsWith(filter)) {
                match = true;
                break;
              }
            }
          }
        } else if (filterString.endsWith("*")) {
          // trailing *
          String filter = filterString.substring(0, filterString.length() - 1);
          match = sourceString.startsWith(filter);
          // if the destinations string is passed in, parse through it to find a match
          if (parseString & !match) {
            StringTokenizer st = new StringTokenizer(sourceString, ",");
            while (st.hasMoreTokens()) {
              String token = st.nextToken();
              if (token.trim().startsWith(filter)) {
                match = true;
                break;
              }
            }
          }
        } else {
          // exact match case
          match = sourceString.equals(filterString);
          // if the destinations string is passed in, parse through it to find a match
          if (parseString & !match) {
            StringTokenizer st = new StringTokenizer(sourceString, ",");
            while (st.hasMoreTokens()) {
              String token = st.nextToken();
              if (token.trim().equals(filterString)) {
                match = true;
                break;
              }
            }
          }
        }
      }

    }
    return match;
  }

  // parse the incoming string, put them into a TreeSet, and return the TreeSet 
  // contents as a string
  private static String tokenizeRemoveDupsAndSort(String rawString) {

    // Null or empty input yields an empty string. Blank tokens are trimmed to "" and kept, so they
    // sort first.
    if ((rawString != null) && (rawString.length() >= 1)) {
      SortedSet<String> set = new TreeSet<String>();
      StringTokenizer st = new StringTokenizer(rawString, ",");
      while (st.hasMoreTokens()) {
        String value = st.nextToken();
        if ((value != null) && (value.length() > 0)) {
          set.add(value.trim());
        }
      }
      // The output is joined with ", ", for example " b,a,b" becomes "a, b".
      StringBuffer sb = new StringBuffer();
      for (Iterator<String> it = set.iterator(); it.hasNext();) {
        sb.append(it.next());
        if (it.hasNext()) {
          sb.append(", ");
        }
      }
      return sb.toString();
    }
    return new String();
  }

  /**
   * Returns an IData representation of the JMSTrigger.
   * @return An IData representation of the JMSTrigger.
   */
  public IData getAsData() {
    if (_trigger == null) return null;

    IData data = _trigger.getAsData();
    IDataCursor dc = data.getCursor();

    // The live fields are added only when the trigger data holds a "trigger" node. Otherwise the
    // data is returned unchanged.
    if (dc.first("trigger")) {
      IData localInfo = (IData)dc.getValue();
      dc.destroy();
      dc = localInfo.getCursor();

      dc.insertAfter("state", _trigger.getState());
      dc.insertAfter("stateLocalizedString", getStateLocalizedString());
      dc.insertAfter("localizedState", getLocalizedState());
      dc.insertAfter("status", getStatus());
      dc.insertAfter("statusLocalizedString", getStatusLocalizedString());
      dc.insertAfter("running", _trigger.isConsumerStarted());
      dc.insertAfter("destinationsString", getDestinationsString());
      dc.insertAfter("processingModeString", getProcessingModeString());
      dc.insertAfter("processingModeLocalizedString", getProcessingModeLocalizedString());
      dc.insertAfter("maxThreadsString", getMaximumThreadsString());
      // The thread count is read once so that "currentThreads" and its display string agree.
      int currentThreads = _trigger.getConsumersCurrentThreadCount();
      dc.insertAfter("currentThreads", currentThreads);
      dc.insertAfter("currentThreadsLocalizedString", getCurrentThreadCountLocalizedString(currentThreads));
      dc.insertAfter("lastError", _trigger.getLastError());
      // Group ids come from this facade, not the trigger, and are null unless set during grouping.
      dc.insertAfter("groupId", _groupId);
      dc.insertAfter("groupParentId", _groupParentId);
      
      dc.destroy();
    }

    return data;
  }

  private IData getBufferAsData() {
    if (_triggerBuffer == null) return null;

    return _triggerBuffer.getAsData();
  }
  
  /**
   * Returns a string containing all the destinations associated with this trigger, 
   * delimited by commas.
   * @return A string list of destinations in the form of:<br> destination1, destination2,
   *         destination3, etc.
   */
  private String getDestinationsString() {
    if (_trigger == null) return null;

    StringBuilder destBuffer = new StringBuilder();
    ArrayList<JMSDestinationFilterPair> dest = _trigger.getDestinationFilterPairs();
    if (dest != null && !dest.isEmpty()) {
      for (int i = 0; i < dest.size(); i++) {
        JMSDestinationFilterPair d = dest.get(i);
        destBuffer.append(d.getDestinationName());
        // -- destination type 1 carries a durable subscriber name
        if (d.getDestinationType() == 1 &&
            d.getDurableSubscriberName() != null &&
            d.getDurableSubscriberName().length() > 0) {
          destBuffer.append(
            "[" + d.getDurableSubscriberName() + "]");
        }
        if ((i + 1) < dest.size()) {
          destBuffer.append(", ");
        }
      }
    }
    return destBuffer.toString();
  }
  
  /**
   * Returns the processing mode associated with this trigger, which will be one of the
   * following:
   * <ul><li>Concurrent</li>
   * <li>Serial</li></ul>
   * @return The processing mode associated with this trigger.
   */
  private String getProcessingModeString() {
    if (_trigger != null &&
        _trigger.allowsConcurrent())
    {
      return "Concurrent";
    }
    return "Serial";
  }
  
  /**
   * Returns the localized processing mode associated with this trigger, which will be 
   * one of the following:
   * <ul><li>Concurrent</li>
   * <li>Serial</li></ul>
   * @return The associated processing mode.
   */
  private String getProcessingModeLocalizedString() {
    if (_trigger != null &&
        _trigger.allowsConcurrent())
    {
      return BundleUtil.getString(BundleUtil.getBundle(
        _bundleName), JMSBundle.CONCURRENT);
    }
    return BundleUtil.getString(BundleUtil.getBundle(
        _bundleName), JMSBundle.SERIAL);
  }
  
  /**
   * Formats the number of current threads and returns a localized string of the
   * appropriate format.  If the number of current threads is less than zero, the 
   * method returns "-"; otherwise, the method returns a localized string containing 
   * the current number of threads.
   * @param threads the int number of current threads.
   * @return A localized String with the current number of threads for this trigger.
   */
  private String getCurrentThreadCountLocalizedString(int threads) {
    if (threads < 0) {
      return "-";
    }
    return String.valueOf(threads);
  }
  
  /**
   * Returns a string that contains the maximum number of threads of the
   * form "throttledNumber(totalNumber)" when the consumer is started and the
   * throttled number differs from the total; otherwise just the total number.
   * @return A String containing the maximum number of threads.
   */
  private String getMaximumThreadsString() {
    if (_trigger == null) return null;

    int base = _trigger.getMaxConcurrentThreads();
    // A stopped consumer shows only the configured maximum, because the throttled count applies
    // only while the consumer is running.
    if (!_trigger.isConsumerStarted()) {
      return String.valueOf(base);
    }

    int throttle = _trigger.getTotalThrottledThreads();
    if (base == throttle) {
      return String.valueOf(base);
    }
    return throttle + "(" + base + ")";
  }

  /**
   * Checks to see if a "processingThrottle" between 1 and 99 has been defined; if not,
   * returns the total number of threads.  Otherwise, returns the processingThrottle
   * percentage of the total number of threads.  The result is never less than 1.
   * @param base is the int total number of processing threads.
   * @return The int number of throttled threads.
   */
  private static int calculateThrottledThreads(int base) {
    int throttle = _triggerConfig.getProcessingThrottle();
    // Only 1 to 99 scales the count; 0, 100 or above leave it unchanged. Example: 10 threads at
    // 25% gives round(2.5) = 3. At 1%, 10 threads gives round(0.1) = 0, raised to 1.
    if (throttle > 0 && throttle < 100) {
      base = Math.round((float)base * (float)(throttle * 0.01));
    }
    return base < 1 ? 1 : base;
  }

  /**
   * Returns a boolean denoting the trigger lock status.
   * @return a boolean denoting whether or not the trigger is locked.
   */
  public boolean isNodeLocked()
  {
    if (_trigger == null) return false;

    return NSLockManager.isLocked(_trigger.getName());
  }

  public static void addWSProviderEndpoint(String endpointName, WSEndpoint.JMSEndpointInfo endpointInfo) throws JMSSubsystemException {
    String triggerName = endpointInfo.getJmsTriggerName();
    if (triggerName == null || triggerName.length() < 1) {
      return;
    } else {
      IData triggerData;
      // Only trigger names in the wm.namespace.ws folder are created automatically. Any other name
      // leaves existing triggers alone, apart from removing a stale generated one.
      if (triggerName.startsWith("wm.namespace.ws:")) {
        if (_triggerConfig.doesTriggerExist(triggerName)) {
          triggerData = new JMSTriggerFacade(triggerName).getAsData();
        } else {
          try {
            triggerData = buildWSEndpointTrigger(endpointName);
            // An endpoint trigger is built disabled, so dynamicallyLoadTrigger registers it
            // without starting a consumer.
            dynamicallyLoadTrigger(triggerName, triggerData);
          } catch (JMSSubsystemException jmse) {
            throw new JMSSubsystemException(JMSBundle.WSE_CANNOT_CREATE_ENDPOINT_TRIGGER, jmse.getLocalizedMessage());
          }

        }
        endpointInfo.setEndpointTriggerData(triggerData);

      } else if (_triggerConfig.doesTriggerExist(getWSEndpointTriggerName(endpointName))) {
        // looks like user modified the triggerName, so get rid of the old trigger
        deleteWSEndpointTrigger(endpointName);
      }
    }
  }

  private static IData buildWSEndpointTrigger(String endpointName) throws JMSSubsystemException {
    if (endpointName == null) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "endpointName");
    }

    JMSDestinationFilterPair destinationPair = new JMSDestinationFilterPair();
    // The queue name comes from the endpoint, for example endpoint "E1" uses "wseQueue_E1".
    destinationPair.setDestinationName("wseQueue_" + endpointName);
    ArrayList<JMSDestinationFilterPair> destinationPairList = new ArrayList<JMSDestinationFilterPair>();
    destinationPairList.add(destinationPair);

    // The generated trigger names DEFAULT_IS_JMS_CONNECTION, so that alias is created first if
    // there is none.
    _runtimeConfig.createDefaultConnectionAliasIfNone();

    JMSTriggerFacade facade = new JMSTriggerFacade();
    facade.setWseAliasName(endpointName);
    facade.setAliasName("DEFAULT_IS_JMS_CONNECTION");
    facade.setConcurrent(false);
    facade.setDestinationFilterPairs(destinationPairList);
    facade.setEnabled(false);
    facade.setJmsTriggerType(1);

    return facade.getBufferAsData();
  }

  public static void dynamicallyLoadTrigger(String triggerName, IData bufferData) throws JMSSubsystemException {
    if (bufferData == null) {
      throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "bufferData");
    }
    // A null name keeps whatever node_nsName is already in bufferData. A non-null name is
    // validated and overwrites it.
    if (triggerName != null) {
      // validation checks
      if (NSName.validateName(triggerName) != null) {
        throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NSNAME, triggerName);
      } else if (triggerName.indexOf(':') == -1) {
        throw new JMSSubsystemException(JMSBundle.CANNOT_CREATE_TRIGGER_INVALID_NAME, triggerName);
      } else {
        IDataCursor bufferCr = bufferData.getCursor();
        IDataUtil.put(bufferCr, "node_nsName", triggerName);
        bufferCr.destroy();
      }
    }

    // Unlike createTrigger, the trigger is only registered with the trigger configuration. It is
    // not added to the namespace, a package store or the dependency manager.
    JMSTrigger trigger = new JMSTrigger(bufferData);

    // no package or permission checks are done here
    trigger.validate();

    // Update the JMSTriggerConfiguration
    _triggerConfig.registerTrigger(trigger);

    if (trigger.isEnabled()) {
      // validate the connection alias
      if (!_runtimeConfig.doesConnectionAliasExist(trigger.getAliasName())) {
        JMSSubsystemException ex = new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, trigger.getAliasName());
        JournalLogger.logDebug(53, 134, trigger.getName(), ex);
        trigger.setLastError(ex);
      } else {
        try {
          trigger.enableTrigger();
        } catch (JMSSubsystemException jmse) {
          throw jmse;
        } catch (Exception ex) {
          throw new JMSSubsystemException(ex);
        }
      }
    }

  }

  public static void deleteWSEndpointTrigger(String endpointName) throws JMSSubsystemException {
    if (endpointName == null || endpointName.length() < 1) {
      return;
    }
    String triggerName = getWSEndpointTriggerName(endpointName);
    if (_triggerConfig.doesTriggerExist(triggerName) == false) {
      return;
    }
    JMSTrigger trigger = _triggerConfig.getJMSTrigger(triggerName);
    if (trigger != null) {
      trigger.unregister();
    }
  }

  private static String getWSEndpointTriggerName(String endpointName) {
    // For example, endpoint "E1" maps to "wm.namespace.ws:wseTrigger_E1".
    return "wm.namespace.ws:wseTrigger_" + endpointName;
  }

  public void refreshWSD() {
    try {
    	String[] wseNames = null;
		// A trigger tied to one endpoint redeploys only that endpoint. Otherwise every endpoint
		// that depends on the trigger is redeployed.
		if ( _trigger.getWseAliasName() != null) {
			wseNames = new String[] {_trigger.getWseAliasName()};
		} else {
			wseNames = WSEndpointManager.current().getTriggerDependencies(_trigger.getName());
		}
      if (wseNames != null) {
        for(int i =0; i < wseNames.length; i++) {
          WSEndpointManagerFacade.redeployWSD(wseNames[i], "jms");
        }
      }
    } catch (Exception t) {
      Server.logError(t);
    }

  }

  /**
   * Resets the resource monitoring service name of the trigger.
   */
  public void resetResourceMonitoringSvcName() {
    _trigger.resetResourceMonitoringSvcName();
  }
}
