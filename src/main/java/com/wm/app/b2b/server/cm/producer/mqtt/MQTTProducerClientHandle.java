/*
 * Publishes MQTT messages for one connection alias on top of MQTTClientHandle's shared `_client`
 * and `_alias`. createConOpt adds the alias's last-will topic, payload, QoS and retain flag to the
 * parent's connect options, and it is the only place `_isLWTEnabled` is set.
 * publishLastWillTestament is gated on that flag. createConnection and closeConnection use it to
 * send the alias's on-connect and on-disconnect payloads to the will topic. publish requires a
 * live, connected client.
 */
package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.ResourceUnavailableException;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTClientHandle;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.resources.CommonMessagingBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTProducerClientHandle extends MQTTClientHandle {
	/**
	 * Set to true only in createConOpt, when the will is enabled and has a non-empty topic;
	 * nothing here sets it back to false.
	 */
	private boolean _isLWTEnabled = false;
    /**
     * Read once when the class loads; -1 is treated below as "not configured", so the connect
     * options keep their own in-flight limit.
     */
    private static final int MAX_INFLIGHT = Config.getPositiveIntProperty(-1, "watt.server.mqtt.producer.maxInflight");

	public MQTTProducerClientHandle(MQTTConnectionAlias alias) {
		super(alias);
	}
	
	public void createConnection() throws CommonMessagingException {
		super.createConnection();
		// Runs after the parent's connection step, so the on-connect payload goes out over the new
		// client; it is skipped when no will was configured or the payload is null.
		publishLastWillTestament(_alias.getWillOnConnectPayload());
	}

	/**
	 * Overriding method from parent class
	 *
	 * @return clientID string
	 */
	@Override
	protected String getClientId() {
		return _alias.getClientId();
	}

	/**
	 * Overriding method from parent class
	 *
	 * @return MqttConnectOptions - contains LWT settings
	 */
	@Override
	protected MqttConnectOptions createConOpt() {
		MqttConnectOptions conOpt = super.createConOpt();
		if (_alias.isWillEnabled())
		{
			String topic = _alias.getWillTopic();
			// A null or empty will topic means no will is set and `_isLWTEnabled` stays false, so
			// the on-connect and on-disconnect payloads are never sent; only a debug entry is
			// logged.
			if (topic != null && topic.length() > 0)
			{
				String payloadAsString = _alias.getWillPayload();
				byte[] payload;
				// A missing will payload becomes an empty byte array, so the will is still
				// registered with the topic and zero bytes.
				if (payloadAsString != null)
					payload = payloadAsString.getBytes();
				else
					payload= new byte[0];
				
				conOpt.setWill(topic, payload, _alias.getWillQos().toInt(), _alias.isWillRetain());
				_isLWTEnabled = true;
			}
			else
			{
				JournalLogger.logDebugPlus(4, 30, 173, _alias.getName());	
			}
		}
		if (MAX_INFLIGHT > -1)
			conOpt.setMaxInflight(MAX_INFLIGHT);

		return conOpt;
	}
	
	/**
	 * Throws ResourceUnavailableException when there is no client or it is disconnected;
	 * MQTTProducer.publish catches this and rethrows it as a CommonMessagingException.
	 */
	public void publish(String topicName, MqttMessage message) throws Exception {
		// check if is connected
		if (_client == null || !_client.isConnected())
			throw new ResourceUnavailableException(CommonMessagingBundle.UNABLE_TO_PUBLISH_PROVIDER_UNAVAILABLE,
					new String[] { _alias.getName() });

		// publish to the broker
		_client.publish(topicName, message);
	}
	
	public void closeConnection() {
		// Must come before super.closeConnection() so the on-disconnect payload is sent while the
		// parent still holds the client.
		publishLastWillTestament(_alias.getWillOnDisconnectPayload());
		super.closeConnection();
	}

	/**
	 * Returns quietly for a null client, an unset will or a null message; any publish failure is
	 * logged as a warning and swallowed, so connect and close go on regardless.
	 */
	protected void publishLastWillTestament(String message) {
		if (_client == null || !_isLWTEnabled || message == null)
			return;
		try {
			_client.publish(_alias.getWillTopic(), message.getBytes(), _alias.getWillQos().toInt(), _alias.isWillRetain());
		} catch (Throwable t) {
			JournalLogger.logWarning(31, 173, new String[] { _alias.getName(), this.toString() });
		}
	}
}
