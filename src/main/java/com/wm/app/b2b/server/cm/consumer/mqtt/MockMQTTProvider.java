package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * This class is only here to facilitate testing without connecting to a real MQTT
 * provider.
 */
public class MockMQTTProvider implements Runnable {
    private MQTTListener _listener;
    private boolean continueToRun = true;
    
    MockMQTTProvider(MQTTListener listener) {
        _listener = listener;
    }
    
    /**
     * Loops until stop() is called, checking once every ten seconds, so stopping can take up to
     * one full sleep to take effect.
     */
    public void run() {
        long internalLoopCount = 0;
        
        while (continueToRun) {
            internalLoopCount++;
            // for the "Test3" alias, report a lost connection on every loop after the third
            if (_listener.getConnectionAlias().getName().equals("Test3") && internalLoopCount > 3) {
                // Fires on every loop from the fourth onward, so the listener sees repeated
                // connection losses for as long as the loop runs.
                _listener.connectionLost(new Exception("MockMQTTProvider has failed."));
            }
            
            JournalLogger.logInfo(998,173, "[PROVIDER LISTENER] Trigger " 
                    + _listener.getTrigger().getName() + ": Running (Status = " 
                    + _listener.getStatus().name() + ", loop = " + internalLoopCount + ")");
            
            /*
             * This can be used to signal the listener that a message has been received in lieu
             * of a legitimate provider. 
             */
            String rawMessage = System.getProperty("my.provider.message");
            if (rawMessage != null) {
                // The property is cleared before delivery so each value set is delivered only
                // once, even if delivery throws.
                System.clearProperty("my.provider.message");
                System.out.println("listener received message: " + rawMessage);
                try {
                    // The message is delivered on the trigger's own topic, and its payload is the
                    // platform-default encoding of the property text.
                    _listener.messageArrived(_listener.getTrigger().getTopic(), new MqttMessage(rawMessage.getBytes()));
                } catch (MqttException e) {
                    e.printStackTrace();
                }
            }
            
            // An interrupt only cuts the current sleep short; the loop keeps running until
            // continueToRun is false.
            try {
                Thread.sleep(10000);
            } catch (InterruptedException e) {
            }
        }
        
        
        
    }
    
    public void stop() {
        this.continueToRun = false;
    }
}
