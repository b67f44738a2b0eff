/*
 * Holds one JMS session together with the message consumers opened on it and the destination list
 * they were built from. Callers can take the consumers in turn through getNextIndex, and the idle
 * flag is only stored and returned here. destroy closes every consumer and then the session, and
 * clears both references, so a second call skips both blocks.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.JournalLogger;

import java.util.ArrayList;

import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Implements a consumer context to bind a session and JMS consumer together. 
 */
class ConsumerContext
{

	private Session _session;
	private MessageConsumer[] _messageConsumers;
	private ArrayList<JMSDestinationFilterPair> _destinations;
	protected boolean _idle = false;
	protected int _nextIndex = 0;
	
	public ConsumerContext (Session session, MessageConsumer[] messageConsumer, ArrayList<JMSDestinationFilterPair> destinations)
		throws JMSSubsystemException, ResourceUnavailableException
	{
		// A null session, or a null or empty consumer array, is rejected, so getNextIndex always
		// has at least one slot to hand out; destinations is not checked and may be null.
		if ( session == null )
			throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "session");
		if ( messageConsumer == null || messageConsumer.length < 1 )
			throw new JMSSubsystemException( JMSBundle.MISSING_REQUIRED_PARAMETER, "messageConsumer");
		
		_session = session;
		_messageConsumers = messageConsumer;
		_destinations = destinations;
	}

	public  Session getSession ()
	{
		return _session;
	}
	
	public boolean isIdle()
	{
		return _idle;
	}
	
	public void setIdle( boolean idle )
	{
		_idle = idle;
	}
	
	public MessageConsumer getMessageConsumer (int index) 
	{
		return _messageConsumers[index];
	}
	
	int getNextIndex()
	{
		// Wraps to zero before returning, and the post-increment returns the current slot and
		// advances for the next call: with three consumers, successive calls give 0, 1, 2, 0, 1
		// and so on. The method is not synchronized.
		if(_nextIndex >= _messageConsumers.length)
		{
			_nextIndex = 0;
		}	
		
		return _nextIndex++;
	}
	
	public MessageConsumer[] getMessageConsumers()
	{
		return _messageConsumers;
	}
	
	public int getMessageConsumerCount()
	{
		// After destroy the array is null, so this returns 0 rather than throwing;
		// getMessageConsumer and getNextIndex would throw in that state.
		if ( _messageConsumers != null )
			return _messageConsumers.length;
		else
			return 0;
	}
	
	public ArrayList<JMSDestinationFilterPair> getDestinations()
	{
		return _destinations;
	}
	
	
	public synchronized void destroy()
	{
		if ( _messageConsumers != null )
		{
		  try {
			  // An exception from any close ends this loop and is logged only at debug level; the
			  // finally still clears the array, and the session is closed afterwards either way.
			  for (int i = 0; i < _messageConsumers.length; i++)
			  {
				  long start = System.currentTimeMillis();
				  _messageConsumers[i].close();
				  long time = System.currentTimeMillis() - start;
				  JournalLogger.logDebugPlus(4, 998, 134,
				  	"[ConsumerContext.close] MessageConsumer closed: index = " + i
				  	  + ", time = " + time );
			  }
			 } 
				  catch (Exception jmse) {
				  JournalLogger.logDebug(59, 134, jmse);
			  }
			  finally {
				  _messageConsumers = null;
			  }
		}
		// The session is closed after its consumers; a failure is logged as an error, and the
		// reference is cleared regardless.
		if (_session != null)
		{
		  try
		  {
		  	long start = System.currentTimeMillis();
			_session.close();
			long time = System.currentTimeMillis() - start;
			JournalLogger.logDebugPlus(4, 998, 134,
			  	"[ConsumerContext.close] Session closed: time = " + time );
		} 
		  catch (Exception jmse) 
		  {
			JournalLogger.logError(59, 134, jmse);
		}
		finally {
		  _session = null;
		}
		}
	}
	
}
