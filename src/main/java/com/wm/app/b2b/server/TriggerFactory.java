package com.wm.app.b2b.server;

import com.wm.app.b2b.server.cm.consumer.mqtt.MQTTTrigger;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSTriggerType;
import com.wm.msg.ICondition;
import com.wm.util.Values;

/**
 * A node factory for triggers.
 */
public class TriggerFactory implements NodeFactory {

	/**
	 * Creates a node from node definition map.
	 *
	 * @param pkg
	 *            the package that contains this node.
	 * @param name
	 *            the node name.
	 * @param nodeDef
	 *            the node definition map.
	 * @return a node created with the node definition map.
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		IData data = nodeDef.getIData();
		IDataCursor dataCursor = data.getCursor();
		if (dataCursor.first("trigger")) {
			IData trgrData = (IData) dataCursor.getValue();
			IDataCursor cursor = trgrData.getCursor();
			if (!cursor.first("priorityEnabled")) {
				cursor.insertAfter("priorityEnabled", "false");
			}
			cursor.destroy();
		}
		dataCursor.destroy();

		// for old triggers trigger_type does not exist
		String trigType = IDataUtil.getString(nodeDef.getCursor(),
				"trigger_type");
		if (trigType == null) {
			trigType = "broker-trigger";
			IDataUtil.put(nodeDef.getCursor(), "trigger_type",
					"broker-trigger");
		}
		NSTrigger res = null;
		NSTriggerType nsTriggerType = NSTriggerType.create(trigType);

		if (nsTriggerType.isBrokerTrigger()) {
			res = Trigger.getInstance(Namespace.current(), nodeDef.getIData());
			((Trigger) res).setValues(nodeDef);
			((Trigger) res).setManager(TriggerManager.getDefault());
		} else if (nsTriggerType.isMQTTTrigger()) {
			res = new MQTTTrigger(Namespace.current(), nodeDef.getIData());
			res.setNamespace(Namespace.current());
		} else if (nsTriggerType.isStreamingTrigger()) {
			res = new com.wm.app.b2b.server.streaming.consumer.Trigger(
					Namespace.current(), nodeDef.getIData());
			res.setNamespace(Namespace.current());
		} else {
			res = new JMSTrigger(Namespace.current(), nodeDef.getIData());
			res.setNamespace(Namespace.current());
		}

		res.setNSName(name);
		res.setPackage(pkg);

		return res;
	}

	/**
	 * Creates a <code>Trigger</code> object and assigns it the default trigger manager.
	 *
	 * @param pkg
	 *            the package where the trigger will reside.
	 * @param name
	 *            the trigger name.
	 * @param cs
	 *            an array of <code>ICondition</code> objects.
	 * @return the <code>Trigger</code> object that was created.
	 */
	public static Trigger createTrigger(Package pkg, NSName name,
			ICondition cs[]) {
		Trigger res = Trigger.getInstance(pkg, name, cs);
		res.setManager(TriggerManager.getDefault());
		return res;
	}
}
