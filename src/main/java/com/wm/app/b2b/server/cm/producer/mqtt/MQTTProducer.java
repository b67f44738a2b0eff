package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.CommonMessagingSubsystem;
import com.wm.app.b2b.server.cm.ResourceUnavailableException;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.lang.ns.NSMQTTTrigger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Publishes byte payloads through the client handle of one named MQTT connection alias; every
 * failure reaches the caller as a CommonMessagingException.
 */
public class MQTTProducer {
	protected MQTTConnectionAlias _alias;
	private static CommonMessagingSubsystem _cmSubsystem = CommonMessagingSubsystem
			.getInstance();

	public MQTTProducer(String aliasName) throws CommonMessagingException {
		// The alias is resolved once here, so later changes to the runtime configuration are not
		// seen by this instance.
		_alias = (MQTTConnectionAlias) _cmSubsystem.getRuntimeConfiguration().getConnectionAlias(aliasName);
	}

	/**
	 * Publish message to MQTT broker
	 * 
	 * @param payload - body of the message to be sent
	 * @param topicName - virtual address to publish the message in the broker
	 * @param qos - MQTT Quality of Service level, may be null
	 * @param isRetained - set message as RETAINED
	 * @throws CommonMessagingException
	 */
	public void publish(byte[] payload, String topicName, NSMQTTTrigger.QOSMode qos, boolean isRetained)
			throws CommonMessagingException {
		
		// check if is activated
		if (!_alias.isEnabled())
			throw new ResourceUnavailableException(CommonMessagingBundle.UNABLE_TO_PUBLISH_ALIAS_NOT_RUNNING,
					new String[] { _alias.getName() });
		
		// check the payload
		if (payload == null)
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH_MISSING_INPUT,
					new String[] { _alias.getName(), "payload" });
		
		// check the topic
		if (topicName == null)
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH_MISSING_INPUT,
					new String[] { _alias.getName(), "topicName" });

		// get the client handle
		MQTTProducerClientHandle clientHandle = _alias.getClientHandle();
		
		// A null handle is reported as missing input with "Producer" as the field name rather than
		// as an unavailable resource.
		if (clientHandle == null)
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH_MISSING_INPUT,
					new String[] { _alias.getName(), "Producer" });

		// create payload
		MqttMessage message = new MqttMessage(payload);
		message.setRetained(isRetained);
		// With a null qos the message keeps the Paho default level instead of failing.
		if (qos != null)
			message.setQos(qos.toInt());
		
		// publish to the broker
		try {
			clientHandle.publish(topicName, message);
		} catch (com.wm.app.b2b.server.cm.ResourceUnavailableException rue) {
			// Rethrown as the general publish error, so callers see one exception type for a
			// disconnected client and for broker errors.
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH,
					new String[] { _alias.getName(), rue.toString() });
		} catch (final MqttException e) {
			// Broker and runtime errors are logged here before wrapping; the unavailable case
			// above is not logged.
			Server.logError(e);
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH,
					new String[] { _alias.getName(), "MqttException: " + e });
		} catch (final Throwable t) {
			Server.logError(t);
			throw new CommonMessagingException(CommonMessagingBundle.UNABLE_TO_PUBLISH,
					new String[] { _alias.getName(), "Runtime Error: " + t });
		}
	}
}
