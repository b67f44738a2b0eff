package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * A trigger of the common messaging subsystems (MQTT, streaming): the connection alias it uses,
 * the service it runs, whether it is enabled and what happens when a message keeps failing. The
 * settings sit under "trigger" in its node data.
 */
public abstract class NSCommonMessagingTrigger extends NSTrigger {

    private static final long serialVersionUID = 1L;

    protected boolean _enabled;
    protected String _aliasName;
    protected NSName _serviceName;
    protected String _protocol;
    protected int redeliveryFailureAction;
    protected NSName resourceMonitoringSvcName;
    protected String executeUser;

    protected NSCommonMessagingTrigger(Namespace ns, IData data) {
        super(ns, data);
        if (data != null) {
            setFromData(data);
        }
    }

    /**
     * Reads the settings under "trigger" in the data; data without them changes nothing.
     */
    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        nodeDef = data;
        IDataCursor dc = data.getCursor();
        IData t = IDataUtil.getIData(dc, "trigger");
        String type = IDataUtil.getString(dc, "trigger_type");
        dc.destroy();
        if (type != null) {
            triggerType = NSTriggerType.create(type);
        }
        if (t == null) {
            return;
        }
        IDataCursor c = t.getCursor();
        _enabled = IDataUtil.getBoolean(c, "enabled", _enabled);
        _aliasName = IDataUtil.getString(c, "aliasName");
        _serviceName = NSName.create(IDataUtil.getString(c, "serviceName"));
        _protocol = IDataUtil.getString(c, "protocol");
        redeliveryFailureAction = IDataUtil.getInt(c, "redeliveryFailureAction", redeliveryFailureAction);
        resourceMonitoringSvcName = NSName.create(IDataUtil.getString(c, "resourceMonitoringSvcName"));
        executeUser = IDataUtil.getString(c, "executeUser");
        readTriggerData(c);
        c.destroy();
    }

    /** Reads the settings of the kind of trigger from the "trigger" data. */
    protected void readTriggerData(IDataCursor c) {
    }

    /** Writes the settings of the kind of trigger into the "trigger" data. */
    protected void writeTriggerData(IDataCursor c) {
    }

    /**
     * The node data with the settings as they are now under "trigger".
     */
    @Override
    public IData getAsData() {
        IData t = IDataFactory.create();
        IDataCursor c = t.getCursor();
        IDataUtil.put(c, "enabled", Boolean.toString(_enabled));
        IDataUtil.put(c, "aliasName", _aliasName);
        IDataUtil.put(c, "serviceName", _serviceName == null ? null : _serviceName.getFullName());
        IDataUtil.put(c, "protocol", _protocol);
        IDataUtil.put(c, "redeliveryFailureAction", Integer.toString(redeliveryFailureAction));
        IDataUtil.put(c, "resourceMonitoringSvcName",
                resourceMonitoringSvcName == null ? null : resourceMonitoringSvcName.getFullName());
        IDataUtil.put(c, "executeUser", executeUser);
        writeTriggerData(c);
        c.destroy();
        IData d = getValues();
        IDataCursor dc = d.getCursor();
        IDataUtil.put(dc, "trigger_type", triggerType == null ? null : triggerType.getType());
        IDataUtil.put(dc, "trigger", t);
        dc.destroy();
        return d;
    }

    public boolean isEnabled() {
        return _enabled;
    }

    public void setEnabled(boolean enabled) {
        _enabled = enabled;
    }

    public String getAliasName() {
        return _aliasName;
    }

    public NSName getServiceName() {
        return _serviceName;
    }

    /** The user the trigger's services run as; the administrator when none is set, as for the other triggers. */
    public String getExecuteUser() {
        return executeUser == null || executeUser.isEmpty() ? "Administrator" : executeUser;
    }

    public int getRedeliveryFailureAction() {
        return redeliveryFailureAction;
    }

    public NSName getResourceMonitoringSvcName() {
        return resourceMonitoringSvcName;
    }
}
