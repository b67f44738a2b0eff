/*
 * Gives a service invoked by a trigger a read-only view of that trigger's protocol data. The
 * constructor builds {transport: {protocol: type, <type>: info}} once; getProtocolProperty looks
 * up only top-level keys, so "transport" is the only key that returns non-null. Setters return
 * false, and the list and response methods do nothing or return null.
 */
package com.wm.app.b2b.server.cm.consumer;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Map;

public class CommonMessagingProtocolInfoIf implements ProtocolInfoIf {
	
	private IData _info;
	
	public CommonMessagingProtocolInfoIf(Trigger trigger){
		//Puts the trigger's protocol type and protocol info under _info.transport.
		IData transport = IDataFactory.create();
		IDataCursor transportCr = transport.getCursor();
		IDataUtil.put(transportCr, "protocol", trigger.getProtocolType());
		// The protocol type string itself is the key, e.g. type "MQTT" stores the info under
		// transport.MQTT.
		IDataUtil.put(transportCr, trigger.getProtocolType(), trigger.getProtocolInfo());
		transportCr.destroy();
		
		_info = IDataFactory.create();
		IDataCursor infoCr = _info.getCursor();
		IDataUtil.put(infoCr, "transport", transport);
	}
	
	@Override
	public Object getProtocolProperty(String p_prop) {
		if (_info != null) {
			IDataCursor infoCr = _info.getCursor();
			// first(p_prop) searches only top-level entries, so nested names such as "protocol"
			// return null.
			if (infoCr != null && infoCr.first(p_prop)) {
				return infoCr.getValue();
			}
		}

		return null;
	}

	@Override
	public boolean setProtocolProperty(String p_prop, String p_value) {
		//We want everything to be read-only. 
		return false;
	}

	@Override
	public String[] getProtocolPropertyList() {
		return null;
	}

	@Override
	public IData getResponseProtocolProperties() {
		return null;
	}

	public void setResponseFieldValue(String p_key, Object p_value) {
		
	}

	public Map<String, Object> getResponseFields() {
		return null;
	}
	
}
