/*
 * Reads and writes the settings of a stream-consuming trigger through a cursor over its
 * definition, and exposes them with defaults and clamping applied. readTriggerData turns stored
 * strings and maps into fields and config objects. writeTriggerData stores them back from the
 * getters' resolved values, so a default applied on read is saved explicitly. The getters fill
 * gaps: time units fall back per setting, consumer counts are clamped, and a missing source id
 * uses the source name. validate enforces a non-empty alias and source name.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.streamprocessing.operations.IntermediateConfig;
import com.wm.streamprocessing.operations.TargetConfig;
import com.wm.streamprocessing.operations.TerminalConfig;
import com.wm.streamprocessing.windowing.WindowConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A trigger that consumes events from a stream: the source (topic) it reads, the consumer group
 * (client id), how many consumers run and how they grow and shrink, how often it polls, and the
 * processing it applies (intermediate and terminal operations, target).
 */
public abstract class NSStreamingTrigger extends NSCommonMessagingTrigger {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("trigger", "streaming");

    // no initializers: the base constructor reads these before they would run
    protected String _clientId;
    protected TargetConfig _target;
    protected boolean _useParallelStreams;
    protected String sourceName;
    protected String sourceId;
    protected boolean autoCommit;
    protected int minConsumers;
    protected int maxConsumers;
    protected long pollingInterval;
    protected TimeUnit pollingIntervalUnit;
    protected long consumerExpansionDelay;
    protected TimeUnit consumerExpansionDelayUnit;
    protected long consumerCleanupDelay;
    protected TimeUnit consumerCleanupDelayUnit;
    protected List<IntermediateConfig> intermediateConfigs;
    protected List<TerminalConfig> terminalConfigs;
    protected WindowConfig _window;
    protected IData keyCoder;
    protected IData valueCoder;

    protected NSStreamingTrigger(Namespace ns, IData data) {
        super(ns, data);
    }

    @Override
    protected void readTriggerData(IDataCursor c) {
        _clientId = IDataUtil.getString(c, "clientId");
        _useParallelStreams = IDataUtil.getBoolean(c, "useParallelStreams", false);
        sourceName = IDataUtil.getString(c, "sourceName");
        sourceId = IDataUtil.getString(c, "sourceId");
        autoCommit = IDataUtil.getBoolean(c, "autoCommit", true);
        // maxConsumers defaults to the raw minConsumers just read, so a definition with only
        // minConsumers 3 gets maxConsumers 3; neither value is clamped here.
        minConsumers = IDataUtil.getInt(c, "minConsumers", 1);
        maxConsumers = IDataUtil.getInt(c, "maxConsumers", minConsumers);
        // With the getters' fallback units, the defaults give a 1000 ms poll, a 30 s expansion
        // delay and a 300 s cleanup delay.
        pollingInterval = IDataUtil.getInt(c, "pollingInterval", 1000);
        // An unknown or missing unit name is stored as null, not rejected; the getter then
        // supplies the default.
        pollingIntervalUnit = unit(IDataUtil.getString(c, "pollingIntervalUnit"));
        consumerExpansionDelay = IDataUtil.getInt(c, "consumerExpansionDelay", 30);
        consumerExpansionDelayUnit = unit(IDataUtil.getString(c, "consumerExpansionDelayUnit"));
        consumerCleanupDelay = IDataUtil.getInt(c, "consumerCleanupDelay", 300);
        consumerCleanupDelayUnit = unit(IDataUtil.getString(c, "consumerCleanupDelayUnit"));
        keyCoder = IDataUtil.getIData(c, "keyCoder");
        valueCoder = IDataUtil.getIData(c, "valueCoder");
        // Called even when the definition has no window, so WindowConfig.newInstance decides what
        // a missing window means.
        _window = WindowConfig.newInstance(IDataUtil.getIData(c, "window"));
        IData target = IDataUtil.getIData(c, "target");
        // A target that fails to build becomes an IllegalArgumentException that keeps the original
        // exception as its cause.
        try {
            _target = target == null ? null : TargetConfig.newInstance(target);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // The lists are rebuilt on each read, so reading again replaces the previous operations
        // instead of adding to them. A missing array gives an empty list, and operations keep
        // their stored order.
        intermediateConfigs = new ArrayList<>();
        IData[] ops = IDataUtil.getIDataArray(c, "intermediateOperations");
        for (int i = 0; ops != null && i < ops.length; i++) {
            intermediateConfigs.add(IntermediateConfig.newInstance(ops[i]));
        }
        terminalConfigs = new ArrayList<>();
        ops = IDataUtil.getIDataArray(c, "terminalOperations");
        for (int i = 0; ops != null && i < ops.length; i++) {
            terminalConfigs.add(TerminalConfig.newInstance(ops[i]));
        }
    }

    @Override
    protected void writeTriggerData(IDataCursor c) {
        IDataUtil.put(c, "clientId", _clientId);
        // Booleans and numbers are written as strings.
        IDataUtil.put(c, "useParallelStreams", Boolean.toString(_useParallelStreams));
        IDataUtil.put(c, "sourceName", sourceName);
        IDataUtil.put(c, "sourceId", sourceId);
        IDataUtil.put(c, "autoCommit", Boolean.toString(autoCommit));
        // The clamped getter values are written, so a stored minConsumers of 0 comes back as 1
        // after a save and reload.
        IDataUtil.put(c, "minConsumers", Integer.toString(getMinConsumers()));
        IDataUtil.put(c, "maxConsumers", Integer.toString(getMaxConsumers()));
        IDataUtil.put(c, "pollingInterval", Long.toString(pollingInterval));
        // Writing the getter's unit means a null field is saved as MILLISECONDS here (SECONDS for
        // the two delays), which reads back to the same value.
        IDataUtil.put(c, "pollingIntervalUnit", getPollingIntervalUnit().name());
        IDataUtil.put(c, "consumerExpansionDelay", Long.toString(consumerExpansionDelay));
        IDataUtil.put(c, "consumerExpansionDelayUnit", getConsumerExpansionDelayUnit().name());
        IDataUtil.put(c, "consumerCleanupDelay", Long.toString(consumerCleanupDelay));
        IDataUtil.put(c, "consumerCleanupDelayUnit", getConsumerCleanupDelayUnit().name());
        IDataUtil.put(c, "keyCoder", keyCoder);
        IDataUtil.put(c, "valueCoder", valueCoder);
        IDataUtil.put(c, "window", _window == null ? null : _window.getAsData());
        // The target and each operation are written in the {type, typeData} shape that the
        // configs' newInstance reads, with the enum type written as its name.
        IDataUtil.put(c, "target", _target == null ? null : operation(_target.getType().name(), _target.getTypeData()));
        // The size comes from the null-safe getter, so when no operations were read the array is
        // empty and the loop never reaches the null list.
        IData[] ops = new IData[getFirstIntermediateConfigList().size()];
        for (int i = 0; i < ops.length; i++) {
            IntermediateConfig op = intermediateConfigs.get(i);
            ops[i] = operation(op.getType().name(), op.getTypeData());
        }
        IDataUtil.put(c, "intermediateOperations", ops);
        ops = new IData[getFirstTerminalConfigList().size()];
        for (int i = 0; i < ops.length; i++) {
            TerminalConfig op = terminalConfigs.get(i);
            ops[i] = operation(op.getType().name(), op.getTypeData());
        }
        IDataUtil.put(c, "terminalOperations", ops);
    }

    /** An operation's data as the configs' newInstance read it: {type, typeData}. */
    private static IData operation(String type, IData typeData) {
        // The cursor is released once both entries are in place; only the filled IData is
        // returned.
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        IDataUtil.put(c, "type", type);
        IDataUtil.put(c, "typeData", typeData);
        c.destroy();
        return d;
    }

    private static TimeUnit unit(String s) {
        if (s == null) {
            return null;
        }
        try {
            // Matching ignores case: "seconds" and "Seconds" both give SECONDS.
            return TimeUnit.valueOf(s.toUpperCase());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Checks the settings a running trigger needs; IllegalArgumentException names the first one
     * missing or wrong.
     */
    public void validate() {
        // Checks run in this order and stop at the first failure; _aliasName is a field inherited
        // from the base trigger class.
        if (_aliasName == null || _aliasName.length() == 0) {
            throw new IllegalArgumentException("aliasName is required");
        }
        if (sourceName == null || sourceName.length() == 0) {
            throw new IllegalArgumentException("sourceName is required");
        }
        if (getMinConsumers() > getMaxConsumers()) {
            throw new IllegalArgumentException("minConsumers is greater than maxConsumers");
        }
    }

    public String getFirstSourceName() {
        return sourceName;
    }

    public String getFirstSourceId() {
        // With no source id, the source name serves as the id.
        return sourceId == null ? sourceName : sourceId;
    }

    public List<IntermediateConfig> getFirstIntermediateConfigList() {
        // A fresh empty list is returned when none was read, so anything added to it is not kept.
        return intermediateConfigs == null ? new ArrayList<>() : intermediateConfigs;
    }

    public List<TerminalConfig> getFirstTerminalConfigList() {
        return terminalConfigs == null ? new ArrayList<>() : terminalConfigs;
    }

    /** The coder configuration of the event keys of the source. */
    public IData getFirstKeyCoder() {
        return keyCoder;
    }

    /** The coder configuration of the event values of the source. */
    public IData getFirstValueCoder() {
        return valueCoder;
    }

    public boolean isAutoCommit() {
        return autoCommit;
    }

    public int getMinConsumers() {
        // Never below 1: a stored count of 0 or less runs one consumer.
        return Math.max(1, minConsumers);
    }

    public int getMaxConsumers() {
        // Never below the minimum: min 4 with max 2 gives 4 for both.
        return Math.max(getMinConsumers(), maxConsumers);
    }

    public long getPollingInterval() {
        return pollingInterval;
    }

    public TimeUnit getPollingIntervalUnit() {
        return pollingIntervalUnit == null ? TimeUnit.MILLISECONDS : pollingIntervalUnit;
    }

    public long getPollingIntervalMillis() {
        // TimeUnit.toMillis saturates at Long.MAX_VALUE instead of overflowing, e.g. for a very
        // large interval in DAYS.
        return getPollingIntervalUnit().toMillis(pollingInterval);
    }

    public long getConsumerExpansionDelay() {
        return consumerExpansionDelay;
    }

    public TimeUnit getConsumerExpansionDelayUnit() {
        return consumerExpansionDelayUnit == null ? TimeUnit.SECONDS : consumerExpansionDelayUnit;
    }

    public long getConsumerExpansionDelayMillis() {
        return getConsumerExpansionDelayUnit().toMillis(consumerExpansionDelay);
    }

    public long getConsumerCleanupDelay() {
        return consumerCleanupDelay;
    }

    public TimeUnit getConsumerCleanupDelayUnit() {
        return consumerCleanupDelayUnit == null ? TimeUnit.SECONDS : consumerCleanupDelayUnit;
    }

    public long getConsumerCleanupDelayMillis() {
        return getConsumerCleanupDelayUnit().toMillis(consumerCleanupDelay);
    }
}
