/*
 * Runs one MQTT message through the ExecutionTask steps, where decoding and duplicate checks do
 * nothing and the trigger itself processes the message. Afterwards, postprocess either
 * acknowledges the message to the broker or stops the trigger. When acknowledgment is skipped and
 * the trigger names a resource monitoring service, the trigger is handed to
 * TriggerResourceMonitor. That monitor's periodic task later calls enable on the trigger once the
 * service reports isAvailable as true.
 */
package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.ConsumerThreadPool;
import com.wm.app.b2b.server.cm.consumer.ExecutionTask;
import com.wm.app.b2b.server.cm.consumer.TriggerResourceMonitor;
import com.wm.app.b2b.server.cm.message.mqtt.MQTTMessageWrapper;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MQTTExecutionTask extends ExecutionTask
{
	private MQTTTrigger _mqttTrigger;

	MQTTExecutionTask(ConnectionAlias alias, MQTTMessageWrapper message, MQTTTrigger trigger, ConsumerThreadPool threadPool)
	{
		super(alias, message, trigger, threadPool);
		_mqttTrigger = trigger;
	}

	@Override
	protected void decode() throws CommonMessagingException
	{
	      // no op
	}

	@Override
	protected void checkForDuplicates()
	{
      // no op
	}

	@Override
	protected void invokeService() throws Exception
	{
		_mqttTrigger.processMessage(_message);
	}

	@Override
	protected void acknowledge() throws CommonMessagingException
	{
		_mqttTrigger.acknowledgeMessage((MqttMessage)(_message.getMessage()));
	}

	@Override
	protected boolean handleProcessingRTE(ISRuntimeException e)
	{
		JournalLogger.logDebugPlus(4, 998, 173,
                    "[DEBUG] trigger " + _mqttTrigger.getName() + " failed processing. QoS = " + _mqttTrigger.getQoS() +
                        ", RFA = " + _mqttTrigger.getRedeliveryFailureAction());
        // Returns false only when the redelivery failure action equals 1 and QoS is not
        // AT_MOST_ONCE. Any other action value, or action 1 with AT_MOST_ONCE, yields true.
        if (_mqttTrigger.getRedeliveryFailureAction() == 1 &&
        		!_mqttTrigger.getQoS().equals(NSMQTTTrigger.QOSMode.AT_MOST_ONCE))
        {
        	return false;
        }
        return true;
	}

	@Override
	protected void postprocess(boolean acknowledge, boolean rollback) throws CommonMessagingException
	{
		if(acknowledge)
		{
			JournalLogger.logDebugPlus(4, 998, 173,
                        "MQTT trigger acknowledging message " + _message.getMsgID());
			acknowledge();
		}
		else
		{
			JournalLogger.logDebugPlus(4, 998, 173,
                        "MQTT trigger skipping acknowledgment for message " + _message.getMsgID()
                            + ". Now stopping trigger.");
			// The trigger is stopped before it is registered with the monitor, so any later enable
			// from the monitor's task comes after this stop.
			_mqttTrigger.temporarilyStopTrigger();
        	if (_mqttTrigger.getResourceMonitoringSvcName() != null)
            {
            	try
            	{
                	// A failure here is logged and swallowed, so postprocess does not throw, but
                	// the trigger stays stopped with no monitor set to resume it.
                	TriggerResourceMonitor.getInstance().addTrigger(_mqttTrigger);
            	}
            	catch (Exception ex)
            	{
            		JournalLogger.logError(999, 173, 
            			"MQTTExecutionTask cannot add trigger to TriggerResouceMonitor: " + ex);
            		Server.logError(ex);
            	}
            }
		}
	}

}
