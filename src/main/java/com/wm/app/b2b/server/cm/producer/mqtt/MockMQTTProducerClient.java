/*
 * A standalone mock producer that is not a client handle subclass. Its connection methods and
 * publish do nothing, and run simulates a live connection by looping every 3 seconds until
 * closeConnection clears the flag. Alias names ending in "_STOP" trigger reportFailureAndStop on
 * every pass. Names ending in "_STOPDELAYED" trigger it once more than 30 passes have run. The
 * status is logged every tenth pass.
 */
package com.wm.app.b2b.server.cm.producer.mqtt;

import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttMessage;

public class MockMQTTProducerClient implements Runnable {

	private MQTTConnectionAlias _alias;
	/**
	 * Cleared only by closeConnection; run checks it once per pass, so stopping can take up to one
	 * 3-second sleep.
	 */
	private boolean continueToRun = true;
	
	public MockMQTTProducerClient(MQTTConnectionAlias alias) {
		_alias = alias;
	}

	public void createConnection() {
	}

	public void closeConnection() {
		continueToRun = false;
	}

	public void publish(String topicName, MqttMessage message) throws Exception {
	}

	public void run() {
		long internalLoopCount = 0;
		while (continueToRun) {
			internalLoopCount++;
			// Unlike the handle-based mock, the delayed case also calls reportFailureAndStop
			// instead of connectionLost.
			if (_alias.getName().endsWith("_STOP"))
				_alias.reportFailureAndStop(new Exception(
						"MockConnectionHandle failure 001"));
			else if (_alias.getName().endsWith("_STOPDELAYED")
					&& internalLoopCount > 30)
				_alias.reportFailureAndStop(new Exception(
						"MockConnectionHandle failure 002"));
			if (internalLoopCount % 10 == 0)
				JournalLogger
						.logInfo(
								998,
								173,
								"MockConnectionHandle is connected. Connection alias status = "
										+ _alias.getStatus());
			try {
				// An interrupt is swallowed and the loop continues.
				Thread.sleep(3000);
			} catch (InterruptedException e) {
			}
		}
	}
}
