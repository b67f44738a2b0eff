/*
 * Adapts a Paho MqttMessage to the common message wrapper by building the nested IData layout
 * described in the class Javadoc. The constructor fixes the message id and delivery count from the
 * MQTT message. The trigger's decoding type decides whether the payload is exposed as a string or
 * as raw bytes. Each getIData call builds a fresh structure from the wrapped message.
 */
package com.wm.app.b2b.server.cm.message.mqtt;

import com.wm.app.b2b.server.cm.message.MessageWrapper;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSMQTTTrigger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * MQTTMessage Data Structure:
 * <MqttMessage>
 *   <payload>
 *     <bytes>byte[]</bytes> or
 *     <string>string</string>
 *   </payload>
 *   <id>string</id>
 *   <qos>string</qos>
 *   <isDuplicate>string</isDuplicate>
 *   <isRetained>string</isRetained>
 * </MqttMessage>
 * <topicName>str</topicName>
 */

public class MQTTMessageWrapper extends MessageWrapper<MqttMessage>
{
	
	private static final String TYPE = "MQTT";
	private String _topic;
	private NSMQTTTrigger.DecodingType _decodingType;

	/**
	 * The id becomes a string, so an id of 7 gives msgID "7". A duplicate flag of true gives a
	 * delivery count of 1; otherwise it is 0.
	 */
	public MQTTMessageWrapper(MqttMessage cm, NSMQTTTrigger.DecodingType type, String topic)
	{
		super(cm);
		_decodingType = type;
		_topic = topic;
		_msgID = String.valueOf(cm.getId());
		_deliveryCount = (cm.isDuplicate()?1:0);
	}

	@Override
	public String getType()
	{
		return TYPE;
	}
	
	@Override
	public IData getIData() 
	{
		IData payloadData = IDataFactory.create();
		IDataCursor ic = payloadData.getCursor();
		
		// Only an explicit STRING decoding type gives the string form. A null or any other type
		// falls through to the raw payload bytes.
		if (_decodingType != null && _decodingType.equals(NSMQTTTrigger.DecodingType.STRING)) {
			IDataUtil.put(ic, "string", _messageFromProvider.toString());
		} else {
			IDataUtil.put(ic, "bytes", _messageFromProvider.getPayload());
		}
		
		// The message fields are stored as strings. For example, QoS 1 becomes "1" and a retained
		// flag becomes "true".
		IData data = IDataFactory.create();
		ic = data.getCursor();
		IDataUtil.put(ic, "payload", payloadData);
		IDataUtil.put(ic, "id", String.valueOf(_messageFromProvider.getId()));
		IDataUtil.put(ic, "qos", String.valueOf(_messageFromProvider.getQos()));
		IDataUtil.put(ic, "isDuplicate", String.valueOf(_messageFromProvider.isDuplicate()));
		IDataUtil.put(ic, "isRetained", String.valueOf(_messageFromProvider.isRetained()));
		
		// Wraps the message record together with the topic given at construction, as the outermost
		// level of the structure.
		IData mqttMessageData = IDataFactory.create();
		ic = mqttMessageData.getCursor();
		IDataUtil.put(ic, "MqttMessage", data);
		IDataUtil.put(ic, "topicName", _topic);
		ic.destroy();
		
		return mqttMessageData;
	}
}
