package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTClientHandle;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * MQTTConsumerClientHandle represents the low level connection for consumers
 */
public class MQTTConsumerClientHandle extends MQTTClientHandle
{
    private MQTTTrigger _trigger;

    /**
     * Constructor
     *
     * @param alias - the MQTTConnectionAlias associated with the trigger
     *
     * @param trigger - MQTTTrigger that is requesting the message from the broker connection
     *
     * @param callback - Callback used to handle management of messages from the MQTT broker.
     */
    MQTTConsumerClientHandle(MQTTConnectionAlias alias, MQTTTrigger trigger, MqttCallback callback)
    {
        super(alias, callback);
        _trigger = trigger;
    }

    /**
     * Creates the mqtt client for this consumer and subscribes 
     * to the trigger's topic.
     *
     * @throws CommonMessagingException
     */
    @Override
    public void createConnection() throws CommonMessagingException
    {
        super.createConnection();

        // The subscription is only made if the parent created a client; otherwise this returns
        // without error.
        if (_client != null)
        {
            try
            {
                // Subscribes with the trigger's topic and QoS level, so messages start arriving on
                // the callback passed to the constructor.
                _client.subscribe(_trigger.getTopic(), _trigger.getQoS().toInt());
                JournalLogger.logDebugPlus(2, 998, 173,
                        "Trigger " + _trigger.getName() + " is subscribing to topic " + _trigger.getTopic());
            }
            catch (MqttException e)
            {
                Server.logError(e);
                // Rethrown as a CommonMessagingException so callers see one exception type for
                // connect and subscribe failures.
                throw new CommonMessagingException(e);
            }
        }
    }

    /**
     * Indicates whether the consumer client is using 
     * manual acknowledgments.
     *
     * @return boolean
     */
    @Override
    protected boolean useManualAcks()
    {
        // Only CLIENT mode uses manual acks; AUTO mode is completed by the listener as soon as a
        // message is queued.
        return _trigger.getAcknowledgeMode().equals(NSMQTTTrigger.AckMode.CLIENT);
    }

    /**
     * Generates a unique client id for a trigger.
     * The client id is used by the trigger's connection alias
     * to identify the trigger's MQTT broker connection.
     *
     * @return String
     */
    @Override
    protected String getClientId()
    {
        // ":" becomes "__" and "." becomes "_", so a trigger named a.b:c gives the id <alias
        // id>_a_b__c.
        String id = _trigger.getName();
        id = id.replace(":", "__");
        id = id.replace('.', '_');

        return _alias.getClientId() + "_" + id;
    }

    /**
     * Creates and sets connection options for the
     * MQTT Consumer ClientHandle, including max inflight capacity.
     *
     * @return MqttConnectOptions
     */
    @Override
    protected MqttConnectOptions createConOpt()
    {
        MqttConnectOptions conOpts = super.createConOpt();
        // The in-flight limit equals the trigger's queue capacity, so the broker cannot have more
        // unacknowledged messages outstanding than the listener can buffer.
        conOpts.setMaxInflight(_trigger.getQueueCapacity());

        return conOpts;
    }

    /**
     * Instructs the consumer to ack() the message to the broker.  This is used for
     * AUTO and CLIENT ack mode, when ack mode is manual then the Trigger will invoke
     * this to ack each message.
     *
     * @param messageId Int id of the message (MqttMessage#getId())
     *
     * @param qos The QoS of the message (MqttMessage#getQos())
     *
     * @throws CommonMessagingException on failure
     */
    void messageArrivedComplete(int messageId,
                                int qos) throws CommonMessagingException
    {
        try
        {
            // Requires _client to exist; called before a connection is made, this line fails.
            _client.messageArrivedComplete(messageId, qos);
        }
        catch (MqttException e)
        {
            throw new CommonMessagingException(e);
        }
    }

    /**
     * Instructs the client to unsubscribe from the trigger's topic.
     */
    void unsubscribe() throws CommonMessagingException
    {
        try
        {
            _client.unsubscribe(_trigger.getTopic());
        }
        catch (MqttException e)
        {
            throw new CommonMessagingException(e);
        }
    }
}
