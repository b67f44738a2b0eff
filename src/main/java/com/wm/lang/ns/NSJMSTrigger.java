package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.Filter;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * A trigger that receives JMS messages: the connection alias, the destinations (with message
 * selectors) it listens on, the routing rules that pick the service for a message, and how it
 * consumes (threads, connections, batches, acknowledgement, joins, redelivery, duplicate
 * detection). The settings sit under "trigger" in its node data; init reads them, getAsData
 * writes them back.
 */
public abstract class NSJMSTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected boolean initialized;
    protected boolean enabled;
    protected String aliasName;
    protected int jmsTriggerType;
    protected int acknowledgeMode = 1;
    protected int batchSize = 1;
    protected int connectionCount = 1;
    protected boolean isConcurrent;
    protected int maxConcurrentThreads = 1;
    protected int prefetchSize = 10;
    /** 1 an AND join, 2 an XOR join, 3 no join. */
    protected int joinType = 3;
    protected long joinTimeout = 86400000L;
    protected int deliveryMax;
    protected long redeliveryDelay;
    protected int redeliveryFailureAction;
    protected boolean inDoubtDetection;
    protected boolean resolveWithHistory;
    protected long resolutionHistoryTTL = 7200000L;
    protected NSName resolverSvcName;
    protected NSName resourceMonitoringSvcName;
    protected boolean suspendOnError;
    protected boolean includeOriginalMessage;
    protected String executeUser;
    protected ArrayList<JMSDestinationFilterPair> destinationFilterPairs = new ArrayList<>();
    protected ArrayList<JMSRoutingRule> routingRules = new ArrayList<>();

    protected NSJMSTrigger(Namespace ns, IData data) {
        super(ns, data);
        setFromData(data);
    }

    /**
     * Reads the settings under "trigger" in the node data, once.
     */
    protected void init() {
        readSettings();
    }

    private void readSettings() {
        IData t = nodeDef == null ? null : IDataUtil.getIData(nodeDef.getCursor(), "trigger");
        if (t == null) {
            return;
        }
        IDataCursor c = t.getCursor();
        enabled = IDataUtil.getBoolean(c, "enabled", false);
        aliasName = IDataUtil.getString(c, "aliasName");
        jmsTriggerType = IDataUtil.getInt(c, "jmsTriggerType", jmsTriggerType);
        acknowledgeMode = IDataUtil.getInt(c, "acknowledgeMode", acknowledgeMode);
        batchSize = IDataUtil.getInt(c, "batchSize", batchSize);
        connectionCount = IDataUtil.getInt(c, "connectionCount", connectionCount);
        isConcurrent = IDataUtil.getBoolean(c, "isConcurrent", isConcurrent);
        maxConcurrentThreads = IDataUtil.getInt(c, "maxConcurrentThreads", maxConcurrentThreads);
        prefetchSize = IDataUtil.getInt(c, "prefetchSize", prefetchSize);
        joinType = IDataUtil.getInt(c, "joinType", joinType);
        joinTimeout = getLong(c, "joinTimeout", joinTimeout);
        deliveryMax = IDataUtil.getInt(c, "deliveryMax", deliveryMax);
        redeliveryDelay = getLong(c, "redeliveryDelay", redeliveryDelay);
        redeliveryFailureAction = IDataUtil.getInt(c, "redeliveryFailureAction", redeliveryFailureAction);
        inDoubtDetection = IDataUtil.getBoolean(c, "inDoubtDetection", inDoubtDetection);
        resolveWithHistory = IDataUtil.getBoolean(c, "resolveWithHistory", resolveWithHistory);
        resolutionHistoryTTL = getLong(c, "resolutionHistoryTTL", resolutionHistoryTTL);
        resolverSvcName = NSName.create(IDataUtil.getString(c, "resolverSvcName"));
        resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, "resourceMonitoringSvcName"));
        suspendOnError = IDataUtil.getBoolean(c, "suspendOnError", suspendOnError);
        includeOriginalMessage = IDataUtil.getBoolean(c, "includeOriginalMessage", includeOriginalMessage);
        executeUser = IDataUtil.getString(c, "executeUser");
        destinationFilterPairs = new ArrayList<>();
        IData[] pairs = IDataUtil.getIDataArray(c, "destinationFilterPairs");
        if (pairs != null) {
            for (IData p : pairs) {
                IDataCursor pc = p.getCursor();
                JMSDestinationFilterPair pair = new JMSDestinationFilterPair();
                pair.setDestinationName(IDataUtil.getString(pc, "destinationName"));
                pair.setDestinationType(IDataUtil.getInt(pc, "destinationType", 0));
                pair.setMessageSelector(IDataUtil.getString(pc, "messageSelector"));
                pair.setDurableSubscriberName(IDataUtil.getString(pc, "durableSubscriberName"));
                pair.setDurableSubscriberNoLocal(IDataUtil.getBoolean(pc, "durableSubscriberNoLocal", false));
                pc.destroy();
                destinationFilterPairs.add(pair);
            }
        }
        routingRules = new ArrayList<>();
        IData[] rules = IDataUtil.getIDataArray(c, "routingRules");
        if (rules != null) {
            for (IData r : rules) {
                IDataCursor rc = r.getCursor();
                String filter = IDataUtil.getString(rc, "filter");
                routingRules.add(new JMSRoutingRule(IDataUtil.getString(rc, "name"),
                        NSName.create(IDataUtil.getString(rc, "serviceName")),
                        filter == null || filter.length() == 0 ? null : new Filter(filter)));
                rc.destroy();
            }
        }
        c.destroy();
    }

    /**
     * Takes the node data and reads the settings under "trigger" from it.
     */
    @Override
    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        nodeDef = data;
        readSettings();
    }

    private static long getLong(IDataCursor c, String key, long dflt) {
        String s = IDataUtil.getString(c, key);
        if (s == null) {
            return dflt;
        }
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    /**
     * The node data (with the node's name and package) and the settings as they are now under
     * "trigger".
     */
    @Override
    public IData getAsData() {
        IData d = IDataFactory.create();
        IDataCursor dc = d.getCursor();
        if (nodeDef != null) {
            IDataCursor nc = nodeDef.getCursor();
            while (nc.next()) {
                if (!"trigger".equals(nc.getKey())) {
                    dc.insertAfter(nc.getKey(), nc.getValue());
                }
            }
            nc.destroy();
        }
        IDataCursor bc = super.getAsData().getCursor();
        while (bc.next()) {
            IDataUtil.put(dc, bc.getKey(), bc.getValue());
        }
        bc.destroy();
        IData t = IDataFactory.create();
        IDataCursor c = t.getCursor();
        IDataUtil.put(c, "enabled", Boolean.toString(enabled));
        IDataUtil.put(c, "aliasName", aliasName);
        IDataUtil.put(c, "jmsTriggerType", Integer.toString(jmsTriggerType));
        IDataUtil.put(c, "acknowledgeMode", Integer.toString(acknowledgeMode));
        IDataUtil.put(c, "batchSize", Integer.toString(batchSize));
        IDataUtil.put(c, "connectionCount", Integer.toString(connectionCount));
        IDataUtil.put(c, "isConcurrent", Boolean.toString(isConcurrent));
        IDataUtil.put(c, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        IDataUtil.put(c, "prefetchSize", Integer.toString(prefetchSize));
        IDataUtil.put(c, "joinType", Integer.toString(joinType));
        IDataUtil.put(c, "joinTimeout", Long.toString(joinTimeout));
        IDataUtil.put(c, "deliveryMax", Integer.toString(deliveryMax));
        IDataUtil.put(c, "redeliveryDelay", Long.toString(redeliveryDelay));
        IDataUtil.put(c, "redeliveryFailureAction", Integer.toString(redeliveryFailureAction));
        IDataUtil.put(c, "inDoubtDetection", Boolean.toString(inDoubtDetection));
        IDataUtil.put(c, "resolveWithHistory", Boolean.toString(resolveWithHistory));
        IDataUtil.put(c, "resolutionHistoryTTL", Long.toString(resolutionHistoryTTL));
        IDataUtil.put(c, "resolverSvcName", resolverSvcName == null ? null : resolverSvcName.getFullName());
        IDataUtil.put(c, "resourceMonitoringSvcName",
                resourceMonitoringSvcName == null ? null : resourceMonitoringSvcName.getFullName());
        IDataUtil.put(c, "suspendOnError", Boolean.toString(suspendOnError));
        IDataUtil.put(c, "includeOriginalMessage", Boolean.toString(includeOriginalMessage));
        IDataUtil.put(c, "executeUser", executeUser);
        IData[] pairs = new IData[destinationFilterPairs.size()];
        for (int i = 0; i < pairs.length; i++) {
            JMSDestinationFilterPair p = destinationFilterPairs.get(i);
            pairs[i] = IDataFactory.create();
            IDataCursor pc = pairs[i].getCursor();
            IDataUtil.put(pc, "destinationName", p.getDestinationName());
            IDataUtil.put(pc, "destinationType", Integer.toString(p.getDestinationType()));
            IDataUtil.put(pc, "messageSelector", p.getMesageSelector());
            IDataUtil.put(pc, "durableSubscriberName", p.getDurableSubscriberName());
            IDataUtil.put(pc, "durableSubscriberNoLocal", Boolean.toString(p.getDurableSubscriberNoLocal()));
            pc.destroy();
        }
        IDataUtil.put(c, "destinationFilterPairs", pairs);
        IData[] rules = new IData[routingRules.size()];
        for (int i = 0; i < rules.length; i++) {
            JMSRoutingRule r = routingRules.get(i);
            rules[i] = IDataFactory.create();
            IDataCursor rc = rules[i].getCursor();
            IDataUtil.put(rc, "name", r.getName());
            IDataUtil.put(rc, "serviceName", r.getServiceName() == null ? null : r.getServiceName().getFullName());
            IDataUtil.put(rc, "filter", r.getFilter() == null ? null : r.getFilter().getSource());
            rc.destroy();
        }
        IDataUtil.put(c, "routingRules", rules);
        c.destroy();
        IDataUtil.put(dc, "trigger_type", NSTriggerType.JMS_TRIGGER);
        IDataUtil.put(dc, "trigger", t);
        dc.destroy();
        return d;
    }

    /** The id the trigger's processed messages are recorded under. */
    public String getUniqueId() {
        return nsName == null ? null : nsName.getFullName();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getAliasName() {
        return aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public int getJmsTriggerType() {
        return jmsTriggerType;
    }

    public void setJmsTriggerType(int t) {
        jmsTriggerType = t;
    }

    public int getAcknowledgeMode() {
        return acknowledgeMode;
    }

    public void setAcknowledgeMode(int m) {
        acknowledgeMode = m;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int b) {
        batchSize = b;
    }

    public int getConnectionCount() {
        return connectionCount;
    }

    public void setConnectionCount(int c) {
        connectionCount = c;
    }

    public boolean allowsConcurrent() {
        return isConcurrent;
    }

    public void setConcurrent(boolean b) {
        isConcurrent = b;
    }

    public int getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int n) {
        maxConcurrentThreads = n;
    }

    public int getPrefetchSize() {
        return prefetchSize;
    }

    public void setPrefetchSize(int n) {
        prefetchSize = n;
    }

    public int getJoinType() {
        return joinType;
    }

    public void setJoinType(int t) {
        joinType = t;
    }

    public long getJoinTimeout() {
        return joinTimeout;
    }

    public void setJoinTimeout(long t) {
        joinTimeout = t;
    }

    public int getMaxDeliveryAttempts() {
        return deliveryMax;
    }

    public void setMaxDeliveryAttempts(int n) {
        deliveryMax = n;
    }

    public long getRedeliveryDelay() {
        return redeliveryDelay;
    }

    public void setRedeliveryDelay(long d) {
        redeliveryDelay = d;
    }

    public int getRedeliveryFailureAction() {
        return redeliveryFailureAction;
    }

    public void setRedeliveryFailureAction(int a) {
        redeliveryFailureAction = a;
    }

    public boolean getInDoubtDetection() {
        return inDoubtDetection;
    }

    public void setInDoubtDetection(boolean b) {
        inDoubtDetection = b;
    }

    public boolean getResolveWithHistory() {
        return resolveWithHistory;
    }

    public void setResolveWithHistory(boolean b) {
        resolveWithHistory = b;
    }

    public long getResolutionHistoryTTL() {
        return resolutionHistoryTTL;
    }

    public void setResolutionHistoryTTL(long ttl) {
        resolutionHistoryTTL = ttl;
    }

    public NSName getResolverServiceName() {
        return resolverSvcName;
    }

    public void setResolverServiceName(NSName n) {
        resolverSvcName = n;
    }

    public NSName getResourceMonitoringSvcName() {
        return resourceMonitoringSvcName;
    }

    public void setResourceMonitoringSvcName(NSName n) {
        resourceMonitoringSvcName = n;
    }

    public boolean getSerialSuspendOnError() {
        return suspendOnError;
    }

    public void setSuspendOnError(boolean b) {
        suspendOnError = b;
    }

    public boolean shouldIncludeOriginalMessage() {
        return includeOriginalMessage;
    }

    public String getExecuteUser() {
        return executeUser;
    }

    public void setExecuteUser(String user) {
        executeUser = user;
    }

    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs() {
        return destinationFilterPairs;
    }

    public int getDestinationFilterPairsCount() {
        return destinationFilterPairs.size();
    }

    public void setDestinationFilterPairs(ArrayList<JMSDestinationFilterPair> pairs) {
        destinationFilterPairs = pairs == null ? new ArrayList<>() : pairs;
    }

    public ArrayList<JMSRoutingRule> getRoutingRules() {
        return routingRules;
    }

    public void setRoutingRules(ArrayList<JMSRoutingRule> rules) {
        routingRules = rules == null ? new ArrayList<>() : rules;
    }
}
