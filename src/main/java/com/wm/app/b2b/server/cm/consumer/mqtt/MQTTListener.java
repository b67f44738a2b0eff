package com.wm.app.b2b.server.cm.consumer.mqtt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cm.CommonMessagingException;
import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.admin.mqtt.MQTTConnectionAlias;
import com.wm.app.b2b.server.cm.consumer.ConsumerThreadPool;
import com.wm.app.b2b.server.cm.consumer.Listener;
import com.wm.app.b2b.server.cm.consumer.MessageListenerQueue;
import com.wm.app.b2b.server.cm.message.mqtt.MQTTMessageWrapper;
import com.wm.lang.ns.NSMQTTTrigger;
import com.wm.util.JournalLogger;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

/**
 * Internal message listener for the MQTT Listener
 *
 * There is one listener object for each MQTT Trigger object.
 * Arriving messages are buffered in the listener's queue, from which
 * they are pulled and handed to the trigger's thread pool.
 */
public class MQTTListener extends Listener implements MqttCallback
{
	private MQTTConnectionAlias _alias;
    private MQTTTrigger _trigger;
    private MessageListenerQueue<MQTTMessageWrapper> _messageQueue;
    private MockMQTTProvider _mockProvider;
    private MQTTConsumerClientHandle _clientHandle;

	MQTTListener(MQTTConnectionAlias alias, MQTTTrigger trigger, ConsumerThreadPool threadPool)
	{
		super(trigger, threadPool);
		_alias = alias;
		_trigger = trigger;

        // The MessageListenerQueue buffers messages before they get
        // processed.  Its capacity is the trigger's queue capacity,
        // but at least 1.
        int queueCapacity = trigger.getQueueCapacity();
        // A capacity of 0 or less is raised to 1.
        if(queueCapacity < 1)
        {
            queueCapacity = 1;
        }
        _messageQueue = new MessageListenerQueue<MQTTMessageWrapper>(queueCapacity);
    }

    /**
     * Initialize the listener to start consuming message from
     * the broker.  If a trigger is connected to a mock MQTT 
     * connection alias then initialization starts a mock provider
     * thread instead of connecting to an actual MQTT server.  
     */
	@Override
	protected void init() throws Exception
	{
        // A suspended trigger neither connects nor starts the mock provider.
        if (!_trigger.isSuspended())
        {
            if (_alias.getHost() != null && _alias.getHost().startsWith("mock-tcp://localhost"))
            {
            	JournalLogger.logDebugPlus(4, 998, 173,
                            "Initializing mock MQTT message listener for trigger " + _trigger.getName());
                _mockProvider = new MockMQTTProvider(this);
                Thread t = new Thread(_mockProvider);
                t.start();
            }
            else
            {
            	JournalLogger.logDebugPlus(4, 998, 173,
                            "Initializing message listener for trigger " + _trigger.getName());
                getClientHandle().createConnection();
            }
        }
	}

	/**
	 * Get (and lazy instantiate) the MQTT consumer  client handle (subscribe)
     *
     * @return MQTTConsumerClientHandle
	 */
	public MQTTConsumerClientHandle getClientHandle()
	{
	    if (_clientHandle == null)
	    {
	    	_clientHandle = new MQTTConsumerClientHandle(_alias, _trigger, this);
	    }
		return _clientHandle;
	}

	/**
	 * Get the connection alias for this listener
     *
     * @return ConnectionAlias
	 */
	@Override
	protected ConnectionAlias getConnectionAlias()
	{
		return _alias;
	}

	
    /**
     * This method is what the listener thread executes.
     * While the listener is running, messages are taken from the queue
     * and handed to the thread pool for processing.
     */
	@Override
	protected void processMessages()
	{
        while ((_status.equals(Listener.Status.RUNNING)) || 
               (_status.equals(Listener.Status.RECONNECTING)) ||
               (_status.equals(Listener.Status.SUSPENDED)))
        {
            // If the listener is in the process of being suspended, hold here until the suspension 
            // has completed before reading another message from the queue.
            try 
            {
              // Blocks while a suspension is in progress; an interrupt just continues on to the
              // running check.
              _suspendLatch.semWait();
            }
            catch (InterruptedException e) 
            {}
            
            // The status may have changed while waiting, so the loop is left before taking another
            // message.
            if (!isRunning())
            {
            	break;
            }
            boolean msgProcessed = false;
            MQTTMessageWrapper messageWrapper = null;
            try
            {
            	messageWrapper = _messageQueue.poll();
            }
            catch (Exception e)
            {
                Server.logError(e);
            }
            if(messageWrapper != null)
            {
                try
                {
                    MQTTExecutionTask task = new MQTTExecutionTask(_alias, messageWrapper, _trigger, _threadPool);
                    // The trigger control is prepared before the task is handed to the pool; a
                    // failure in either is logged as critical and the loop continues.
                    _trigger.getTriggerControl().prepareToExecuteTrigger();
                    _threadPool.runTarget(task);
                    msgProcessed = true;
                }
                catch(Throwable t)
                {
                    JournalLogger.logCritical(200, 173,
                                new String[] {_trigger.getName(), t.getLocalizedMessage()});
                }
            }
        }

    	JournalLogger.logDebugPlus(4, 998, 173,
                    "Listener processing for trigger: " + _trigger.getName() + " is complete. Trigger queue size = "
                    + getQueueSize());
	}

    /**
     * Get the message queue.
     *
     * @return MessageListenerQueue
     */
    protected MessageListenerQueue<MQTTMessageWrapper> getQueue()
    {
        return _messageQueue;
    }

    /**
     * Removes all pending messages from the queue.
     */
    protected void clearQueue()
    {
      _messageQueue.clear();
    }

    /**
     * Get current size of pending message queue
     * 
     * @return int, size of queue
     */
    public int getQueueSize()
    {
        return _messageQueue.size();
    }

    /**
     * Indicate if this listener is presently processing
     *
     * @return boolean
     */
	@Override
	public boolean isProcessing()
	{
	    // Only counts queued messages, not ones already running in the pool.
	    return (getQueueSize() > 0 ? true : false);
	}

	/**
	 * Indicate if this listener is currently active (running or has running
     * threads).
     *
     * @return boolean
	 */
	@Override
	protected boolean isActive()
	{
	    return (isRunning() || (getActiveThreadCount() > 0));
	}

	/**
     * Force a hard stop on the listener
	 */
	@Override
	protected void destroy()
	{
		if (_clientHandle != null)
        {
		    _clientHandle.closeConnection();
        }
        else if (_mockProvider != null)
        {
            _mockProvider.stop();
        }
        // Cleared so a later getClientHandle builds a new handle and connection.
        _clientHandle = null;
	}

	/**
	 * Unsubscribe from the trigger's topic.
	 */
    @Override
    protected void unsubscribe()
    {
        if (_clientHandle != null)
        {
            try
            {
                _clientHandle.unsubscribe();
                JournalLogger.logInfo(229, 173,
                            new String[] {_trigger.getName(), _trigger.getTopic()});
            }
            catch (Exception e)
            {
                JournalLogger.logError(230, 173,
                        new String[] {_trigger.getName(), _trigger.getTopic(), e.toString()});
            }
        }        
    }

	/**
     * Get the MQTT Trigger object associated with this listener
     *
     * @return MQTTTrigger
	 */
	public MQTTTrigger getTrigger()
	{
		return _trigger;
	}

	/**
	 * MQTT Callback. 
     * Invoked by MQTT consumer client on connection loss.
     * Indicates to the trigger that it should stop.
     *
     * @param cause The reason behind the failure.
     */
	@Override
	public void connectionLost(Throwable cause)
	{
         boolean stopTrigger = true;
         
         // Check whether this error was raised because the trigger is already stopping
         if (cause != null && cause.getCause() != null)
         {
             Throwable t = cause.getCause();
             // A disconnecting reason code means the loss came from this trigger's own shutdown,
             // so no error is reported.
             if (t instanceof MqttException && (((MqttException)t).getReasonCode() == MqttException.REASON_CODE_CLIENT_DISCONNECTING))
             {
                 
                 stopTrigger = false;
                 JournalLogger.logDebugPlus(2, 998, 173,
                            "Trigger " + _trigger.getName() + " is ignoring reported error because trigger is already stopping.");
             }
         }
         
         if (stopTrigger)
         {
             /*
              * Log problem and initiate trigger stoppage procedure.
              * Include inner exception details from cause.
              */
             JournalLogger.logError(998, 173,
                         "The MQTT provider has reported a connection failure to trigger " + _trigger.getName() + 
                         ": " + cause + ", cause: " + ((cause==null) ? "" :cause.getCause()));
             stopAndReportError(cause);
         }
    }

	/**
	 * MQTT Callback. 
     * Invoked by MQTT consumer client on message delivery completion
     *
     * @param token The MQTT token associated with the message
     */
	@Override
	public void deliveryComplete(IMqttDeliveryToken token)
	{
        JournalLogger.logDebugPlus(4, 998, 173, "[MQTTCallback#deliveryComplete " + token);
    }

	/**
	 * MQTT Callback. 
     * Invoked by MQTT consumer client on message arrival
     *
     * @param topic The topic the message was delivered to.
	 * @param message The newly arrived message
	 */
	@Override
	public void messageArrived(String topic, MqttMessage message) throws MqttException
	{
    	JournalLogger.logDebugPlus(4, 998, 173,
                    "Trigger " + _trigger.getName() + " received message ID: " + message.getId());
		

		// If the trigger is suspended, wait here until the suspension ends
		if (_status.equals(Listener.Status.SUSPENDED))
		{
		    try 
			{
	            _suspendLatch.semWait();
            }
			catch (InterruptedException e)
			{ /* ignore */ }
			
			if (_status.equals(Listener.Status.PREPARING_TO_STOP) ||
				_status.equals(Listener.Status.STOPPING) ||
				_status.equals(Listener.Status.STOPPED))
			{
                JournalLogger.logDebugPlus(4, 998, 173,
                            "Trigger " + _trigger.getName() + " is not processing message ID: " + message.getId()
                                + " after suspend event because trigger is now stopping.");
                // Throwing this reason code makes connectionLost treat the resulting loss as the
                // trigger's own shutdown.
                throw new MqttException(MqttException.REASON_CODE_CLIENT_DISCONNECTING, new CommonMessagingException());
			}

            JournalLogger.logDebugPlus(4, 998, 173,
                        "Trigger " + _trigger.getName() + " is processing message ID: " + message.getId()
                            + " after suspend event (staus = " + _status + ")");
		}

        MQTTMessageWrapper messageWrapper = new MQTTMessageWrapper(message, 
            _trigger.getDecodingType(), topic);
		try
		{
		    // put blocks when the queue is full, which holds back the MQTT callback thread.
		    _messageQueue.put(messageWrapper);
		}
		catch (InterruptedException e1)
		{
            // An interrupted put is retried once only while running; otherwise the message is
            // dropped without an error.
            if (isRunning())
            {
                try
                {
                    _messageQueue.put(messageWrapper);
                }
                catch (InterruptedException e2)
                {
                    Server.logError(e2);
                    JournalLogger.logCritical(999, 173, e2);
                    throw new MqttException(e2);
                }
            }
		}
		
		
		/* Complete the message delivery if acknowledge mode is AUTO. Otherwise,
           the trigger is responsible for responding to completion.
         */
		if (_trigger.getAcknowledgeMode().equals(NSMQTTTrigger.AckMode.AUTO))
		{
		    // In AUTO mode the message is completed once queued, before the trigger processes it;
		    // a mock provider has no handle and nothing is acked.
		    if(_clientHandle != null)
		    {
		        try
		        {
		            _clientHandle.messageArrivedComplete(message.getId(), message.getQos());
		        }
		        catch (CommonMessagingException e)
		        {
		            JournalLogger.logCritical(999, 173, "Unable to acknowledge message: " + e);
		        }
		    }
		}
	}
	
	/**
	 * Acknowledge this client as having received the message
	 * 
     * @param message The mqtt message received
	 * 
	 */
	void acknowledgeMessage(MqttMessage message) throws CommonMessagingException
	{
		// Without a client handle, for example under the mock provider, the ack is silently
		// skipped.
		if(_clientHandle != null)
		{
			_clientHandle.messageArrivedComplete(message.getId(), message.getQos());
		}
	}
}
