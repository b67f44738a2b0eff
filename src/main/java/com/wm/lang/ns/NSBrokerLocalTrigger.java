package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A trigger of the messaging provider (broker, local publishing, UM): its conditions say which
 * documents run which service; delivery (receiving documents) and execution (running the
 * services) can be suspended one by one. The settings sit under "trigger" in its node data, the
 * conditions as its "conditions" list: setFromData and init read them, getAsData writes the
 * settings back.
 */
public abstract class NSBrokerLocalTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected boolean initialized;
    protected ICondition[] conditions = new ICondition[0];
    protected boolean deliveryEnabled = true;
    protected boolean executeEnabled = true;
    protected boolean processingSuspended;
    protected boolean retrievalSuspended;
    protected boolean isConcurrent;
    protected int maxConcurrentThreads = 1;
    protected int minDocsPrefetch = 10;
    protected int maxDocsPrefetch = 25;
    protected boolean serialSuspendOnError;
    protected int redeliveryFailureAction;
    protected int deliveryMax = -1;
    protected long redeliveryDelay;
    protected long joinTimeout = 86400000L;
    protected NSName resolverSvcName;
    protected boolean resolveWithHistory;
    protected long resolutionHistoryTTL = 7200000L;
    protected boolean inDoubtDetection;
    protected int transportAckSize = 1;
    protected boolean priorityProcessingInd;
    protected String executeUser;
    protected NSName resourceMonitoringSvcName;
    /** 0 concurrent, 1 serial processing of the documents. */
    protected int orderingMode;

    protected NSBrokerLocalTrigger(Namespace ns, IData data) {
        super(ns, data);
    }

    /**
     * Reads the settings from the node data, once.
     */
    protected void init() {
        if (nodeDef != null) {
            readSettings(nodeDef);
        }
    }

    /**
     * Takes the node data and reads the settings under "trigger" from it.
     */
    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        nodeDef = data;
        readSettings(data);
    }

    private void readSettings(IData data) {
        IData t = IDataUtil.getIData(data.getCursor(), "trigger");
        if (t == null) {
            return;
        }
        IDataCursor c = t.getCursor();
        deliveryEnabled = IDataUtil.getBoolean(c, "deliveryEnabled", deliveryEnabled);
        executeEnabled = IDataUtil.getBoolean(c, "executeEnabled", executeEnabled);
        processingSuspended = IDataUtil.getBoolean(c, "processingSuspended", processingSuspended);
        retrievalSuspended = IDataUtil.getBoolean(c, "retrievalSuspended", retrievalSuspended);
        isConcurrent = IDataUtil.getBoolean(c, "isConcurrent", isConcurrent);
        maxConcurrentThreads = IDataUtil.getInt(c, "maxConcurrentThreads", maxConcurrentThreads);
        minDocsPrefetch = IDataUtil.getInt(c, "minDocsPrefetch", minDocsPrefetch);
        maxDocsPrefetch = IDataUtil.getInt(c, "maxDocsPrefetch", maxDocsPrefetch);
        serialSuspendOnError = IDataUtil.getBoolean(c, "serialSuspendOnError", serialSuspendOnError);
        redeliveryFailureAction = IDataUtil.getInt(c, "redeliveryFailureAction", redeliveryFailureAction);
        deliveryMax = IDataUtil.getInt(c, "deliveryMax", deliveryMax);
        redeliveryDelay = IDataUtil.getInt(c, "redeliveryDelay", (int) redeliveryDelay);
        joinTimeout = IDataUtil.getInt(c, "joinTimeout", (int) Math.min(Integer.MAX_VALUE, joinTimeout));
        resolverSvcName = NSName.create(IDataUtil.getString(c, "resolverSvcName"));
        resolveWithHistory = IDataUtil.getBoolean(c, "resolveWithHistory", resolveWithHistory);
        resolutionHistoryTTL = IDataUtil.getInt(c, "resolutionHistoryTTL", (int) Math.min(Integer.MAX_VALUE, resolutionHistoryTTL));
        inDoubtDetection = IDataUtil.getBoolean(c, "inDoubtDetection", inDoubtDetection);
        transportAckSize = IDataUtil.getInt(c, "transportAckSize", transportAckSize);
        priorityProcessingInd = IDataUtil.getBoolean(c, "priorityProcessing", priorityProcessingInd);
        executeUser = IDataUtil.getString(c, "executeUser");
        resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, "resourceMonitoringSvcName"));
        orderingMode = IDataUtil.getInt(c, "orderingMode", isConcurrent ? 0 : 1);
        IData[] cs = IDataUtil.getIDataArray(c, "conditions");
        if (cs != null) {
            ICondition[] list = new ICondition[cs.length];
            for (int i = 0; i < cs.length; i++) {
                list[i] = ConditionFactory.create(cs[i]);
            }
            conditions = list;
        }
        c.destroy();
    }

    /**
     * The node data with the settings and conditions as they are now under "trigger" (other entries
     * there kept).
     */
    @Override
    public IData getAsData() {
        IData d = IDataFactory.create();
        IDataCursor dc = d.getCursor();
        IData old = null;
        if (nodeDef != null) {
            IDataCursor nc = nodeDef.getCursor();
            while (nc.next()) {
                if ("trigger".equals(nc.getKey()) && nc.getValue() instanceof IData) {
                    old = (IData) nc.getValue();
                } else {
                    dc.insertAfter(nc.getKey(), nc.getValue());
                }
            }
            nc.destroy();
        }
        IData t = IDataFactory.create();
        IDataCursor c = t.getCursor();
        if (old != null) {
            IDataCursor oc = old.getCursor();
            while (oc.next()) {
                c.insertAfter(oc.getKey(), oc.getValue());
            }
            oc.destroy();
        }
        IDataUtil.put(c, "deliveryEnabled", Boolean.toString(deliveryEnabled));
        IDataUtil.put(c, "executeEnabled", Boolean.toString(executeEnabled));
        IDataUtil.put(c, "processingSuspended", Boolean.toString(processingSuspended));
        IDataUtil.put(c, "retrievalSuspended", Boolean.toString(retrievalSuspended));
        IDataUtil.put(c, "isConcurrent", Boolean.toString(isConcurrent));
        IDataUtil.put(c, "maxConcurrentThreads", Integer.toString(maxConcurrentThreads));
        IDataUtil.put(c, "minDocsPrefetch", Integer.toString(minDocsPrefetch));
        IDataUtil.put(c, "maxDocsPrefetch", Integer.toString(maxDocsPrefetch));
        IDataUtil.put(c, "serialSuspendOnError", Boolean.toString(serialSuspendOnError));
        IDataUtil.put(c, "redeliveryFailureAction", Integer.toString(redeliveryFailureAction));
        IDataUtil.put(c, "deliveryMax", Integer.toString(deliveryMax));
        IDataUtil.put(c, "redeliveryDelay", Long.toString(redeliveryDelay));
        IDataUtil.put(c, "joinTimeout", Long.toString(joinTimeout));
        IDataUtil.put(c, "resolverSvcName", resolverSvcName == null ? null : resolverSvcName.getFullName());
        IDataUtil.put(c, "resolveWithHistory", Boolean.toString(resolveWithHistory));
        IDataUtil.put(c, "resolutionHistoryTTL", Long.toString(resolutionHistoryTTL));
        IDataUtil.put(c, "inDoubtDetection", Boolean.toString(inDoubtDetection));
        IDataUtil.put(c, "transportAckSize", Integer.toString(transportAckSize));
        IDataUtil.put(c, "priorityProcessing", Boolean.toString(priorityProcessingInd));
        IDataUtil.put(c, "executeUser", executeUser);
        IDataUtil.put(c, "resourceMonitoringSvcName",
                resourceMonitoringSvcName == null ? null : resourceMonitoringSvcName.getFullName());
        IDataUtil.put(c, "orderingMode", Integer.toString(orderingMode));
        IData[] cs = new IData[conditions.length];
        for (int i = 0; i < cs.length; i++) {
            cs[i] = IDataFactory.create();
            IDataCursor cc = cs[i].getCursor();
            IDataUtil.put(cc, "name", conditions[i].getName());
            IDataUtil.put(cc, "service", conditions[i].getServiceName() == null ? "" : conditions[i].getServiceName().getFullName());
            int join = conditions[i] instanceof JoinCondition ? ((JoinCondition) conditions[i]).getJoinType() : 0;
            IDataUtil.put(cc, "joinType", join == JoinCondition.AND ? "AND" : join == JoinCondition.XOR ? "XOR"
                    : join == JoinCondition.OR ? "OR" : "N/A");
            List<MessageTypeFilterPair> pairs = conditions[i].getMessageTypeFilterPairs();
            IData[] ps = new IData[pairs == null ? 0 : pairs.size()];
            for (int j = 0; j < ps.length; j++) {
                ps[j] = IDataFactory.create();
                IDataCursor pc = ps[j].getCursor();
                IDataUtil.put(pc, "documentType", pairs.get(j).getMessageType());
                IDataUtil.put(pc, "filterSource", pairs.get(j).getFilter().getSource());
                IDataUtil.put(pc, "umFilter", pairs.get(j).getUMFilter());
                pc.destroy();
            }
            IDataUtil.put(cc, "documentTypeFilterPairs", ps);
            cc.destroy();
        }
        IDataUtil.put(c, "conditions", cs);
        c.destroy();
        IDataUtil.put(dc, "trigger", t);
        dc.destroy();
        return d;
    }

    public String getUniqueId() {
        return nsName == null ? null : nsName.getFullName();
    }

    public ICondition[] getConditions() {
        return conditions;
    }

    public void setConditions(ICondition[] conditions) {
        this.conditions = conditions == null ? new ICondition[0] : conditions;
    }

    /**
     * The document types the conditions subscribe to, each once.
     */
    public String[] getDocumentNames() {
        Set<String> names = new LinkedHashSet<>();
        for (ICondition c : conditions) {
            List<MessageTypeFilterPair> pairs = c.getMessageTypeFilterPairs();
            if (pairs != null) {
                for (MessageTypeFilterPair p : pairs) {
                    names.add(p.getMessageType());
                }
            }
        }
        return names.toArray(new String[0]);
    }

    public boolean getDeliveryEnabled() {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean b) {
        deliveryEnabled = b;
    }

    public boolean getExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean b) {
        executeEnabled = b;
    }

    /** Suspension as saved under "trigger" (retrievalSuspended); apart from delivery being enabled. */
    public boolean isRetrievalSuspended() {
        return retrievalSuspended;
    }

    public void setRetrievalSuspended(boolean b) {
        retrievalSuspended = b;
    }

    /** Suspension as saved under "trigger" (processingSuspended); apart from execution being enabled. */
    public boolean isProcessingSuspended() {
        return processingSuspended;
    }

    public void setProcessingSuspended(boolean b) {
        processingSuspended = b;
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

    public int getMinDocsPrefetch() {
        return minDocsPrefetch;
    }

    public void setMinDocsPrefetch(int n) {
        minDocsPrefetch = n;
    }

    public int getMaxDocsPrefetch() {
        return maxDocsPrefetch;
    }

    public void setMaxDocsPrefetch(int n) {
        maxDocsPrefetch = n;
    }

    public boolean getSerialSuspendOnError() {
        return serialSuspendOnError;
    }

    public int getRedeliveryFailureAction() {
        return redeliveryFailureAction;
    }

    public int getMaxDeliveryAttempts() {
        return deliveryMax;
    }

    public long getRedeliveryDelay() {
        return redeliveryDelay;
    }

    public long getJoinTimeout() {
        return joinTimeout;
    }

    public NSName getResolverServiceName() {
        return resolverSvcName;
    }

    public boolean getResolveWithHistory() {
        return resolveWithHistory;
    }

    public long getResolutionHistoryTTL() {
        return resolutionHistoryTTL;
    }

    public boolean getInDoubtDetection() {
        return inDoubtDetection;
    }

    public int getTransportAckSize() {
        return transportAckSize;
    }

    public boolean isBatchTransportAck() {
        return transportAckSize > 1;
    }

    public boolean getPriorityProcessingInd() {
        return priorityProcessingInd;
    }

    public String getExecuteUser() {
        return executeUser;
    }

    public NSName getResourceMonitoringSvcName() {
        return resourceMonitoringSvcName;
    }

    public int getOrderingMode() {
        return orderingMode;
    }

    public void setOrderingMode(int mode) {
        orderingMode = mode;
    }

    /**
     * The name the trigger's durable subscriptions are named after, as set in its settings
     * ("namedObject"); null when it has none.
     */
    public String getNamedObjectString() {
        if (nodeDef == null) {
            return null;
        }
        IData t = IDataUtil.getIData(nodeDef.getCursor(), "trigger");
        return t == null ? null : IDataUtil.getString(t.getCursor(), "namedObject");
    }
}
