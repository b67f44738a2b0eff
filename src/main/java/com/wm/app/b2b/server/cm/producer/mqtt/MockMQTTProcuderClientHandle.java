package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MockMQTTProcuderClientHandle extends MQTTProducerClientHandle implements Runnable
{
	private boolean _continueToRun = true;
	
	public MockMQTTProcuderClientHandle(MQTTConnectionAlias alias) {
		super(alias);
	}

	@Override
	public void run()
	{
		long internalLoopCount = 0;
		while (_continueToRun)
		{
			internalLoopCount ++;
			if (_alias.getName().endsWith("_STOP"))
				_alias.reportFailureAndStop(new Exception("MockConnectionHandle failure 001"));
			else if(_alias.getName().endsWith("_STOPDELAYED") && internalLoopCount> 30)
				_alias.connectionLost(new Exception("MockConnectionHandle failure 002"));
			// With a 3-second sleep, this logs roughly every 30 seconds.
			if (internalLoopCount%10 == 0)
				JournalLogger.logInfo( 998, 173,"MockConnectionHandle is connected. Connection alias status = "+ _alias.getStatus());
			try
			{
				// An interrupt is ignored, so only closeConnection ends the loop.
				Thread.sleep(3000);
			}
			catch (InterruptedException e){}
		}
	}

	@Override
	public void createConnection()
	{
	}

	@Override
	public void closeConnection()
	{
		// Only stops the run loop; it does not publish the on-disconnect payload or close any
		// parent client.
		_continueToRun = false;
	}

	@Override
	public void publish(String topicName, MqttMessage message) throws Exception
	{
	}
}
