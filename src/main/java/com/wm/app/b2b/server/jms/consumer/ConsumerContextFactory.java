package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;
import javax.naming.InitialContext;

/**
 * Implements a factory class that manages the creation of a ConsumerContext (the session
 * and the message consumers for the trigger's destinations) for a consumer.
 */
public class ConsumerContextFactory {

	protected ConnectionAlias _connectionAlias;
	protected JMSTrigger _trigger;
	protected ArrayList<JMSDestinationFilterPair> _destinations;
	
	/**
	 * Constructor for the ConsumerContextFactory. 
	 * @param connectionAlias
	 * @param trigger
	 */
	ConsumerContextFactory( ConnectionAlias connectionAlias, JMSTrigger trigger )
	{
		_connectionAlias = connectionAlias;
        _trigger = trigger; 
		// The destination list is read once here; later changes to the trigger are not seen by
		// this factory.
		_destinations = _trigger.getDestinationFilterPairs();
	}

	public int getDestinationCount()
	{
		return _destinations.size();
	}

	/**
	 * Create a new ConsumerContext.
	 * @return
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 */
	@SuppressWarnings("deprecation")
	public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException 
	{
		Session session;
		
		if ( _connectionAlias.isTransacted() ) {
			session =  _connectionAlias.createTransactedSession(_trigger.getName(), _trigger );
		}
        else {
			session =  _connectionAlias.createSession(_trigger.getName(), _trigger.getAcknowledgeMode(), _trigger );
        }

		return create (session, _destinations);	

	}

	protected ConsumerContext create( Session session, ArrayList<JMSDestinationFilterPair> destinations) throws JMSSubsystemException {

		// One consumer per destination, in list order, so index j of the context matches
		// destination j.
		MessageConsumer[] messageConsumer = new MessageConsumer[destinations.size()];

		boolean created = false;
		try
		{
			// Any JMS failure abandons the whole context; consumers created before it and the
			// session are closed.
			for ( int j=0; j < _destinations.size(); j++ )
				messageConsumer[j] = createMessageConsumer(destinations.get(j), session);
			created = true;
		}
		catch (InvalidDestinationException ide)
		{
			// An invalid destination is reported as a subsystem error, other JMS failures as a
			// resource being unavailable.
			throw new JMSSubsystemException( ide );
		}
		catch (JMSException jmse)
		{
			throw new ResourceUnavailableException( jmse );
		}
		finally
		{
			if ( !created )
				closeQuietly( session, messageConsumer );
		}

		return new ConsumerContext(session, messageConsumer, destinations);

	}

	/**
	 * Create the consumer for the specified destination. 
	 * @param destinationFilterPair
	 * @param session
	 * @return
	 * @throws JMSSubsystemException
	 * @throws ResourceUnavailableException
	 * @throws JMSException 
	 */
	protected MessageConsumer createMessageConsumer( JMSDestinationFilterPair destinationFilterPair,  Session session ) throws JMSSubsystemException, ResourceUnavailableException, JMSException  
	{
		String destinationName;
		int destinationType;
		String messageSelector;
		Destination destination = null;
        InitialContext ctx = null;

		// Initialize our working variables
		destinationName = destinationFilterPair.getDestinationName();
		destinationType = destinationFilterPair.getDestinationType();
		messageSelector = destinationFilterPair.getMesageSelector();

        // get the context
        if(_connectionAlias.isWeblogicJNDISecured())
        {
            // For secured JNDI a fresh context is opened for this lookup and closed once the
            // consumer is created.
            ctx = ((JNDIConnectionAlias)_connectionAlias).initJNDIContext();
			destination = ((JNDIConnectionAlias)_connectionAlias).getDestination(destinationName, destinationType, ctx);
		}
        else
        {
			destination = _connectionAlias.getDestination(destinationName, destinationType);
		}

		Object consumer = null;
		
		// destination type 0 is a queue
		if (destinationType == 0)
		{
			consumer = session.createConsumer(destination, messageSelector); 
		}
		else
		{
			String subscriberName = destinationFilterPair.getDurableSubscriberName();

			boolean noLocal = destinationFilterPair.getDurableSubscriberNoLocal();
			// A blank or whitespace-only subscriber name gives a plain, non-durable topic
			// consumer.
			if (subscriberName != null && subscriberName.trim().length() > 0)
			{
				subscriberName = _connectionAlias.encodeNirvanaDurableSubscriberName(subscriberName);
				// Colons in the durable name become underscores, e.g. "a:b" becomes "a_b".
				consumer = session.createDurableSubscriber((Topic)destination, encodeName(subscriberName), messageSelector, noLocal);
			}
			else
			{
				consumer = session.createConsumer(destination, messageSelector);
			}
		}
        
        try
        {
            if(ctx != null)
            {
                // Failures while closing the context are ignored, so they never stop the consumer
                // from being returned.
                ctx.close();
            }
        }
        catch(Exception ex)
        {
            //do nothing
        }

        return (MessageConsumer)consumer;
	}

	protected void closeQuietly( Session session, MessageConsumer[] consumers ) {
		for ( MessageConsumer c : consumers ) {
			if ( c != null ) {
				try { c.close(); } catch (JMSException e) { }
			}
		}
		if ( session != null ) {
			try { session.close(); } catch (JMSException e) { }
		}
	}

	protected String encodeName( String name ) {
		// Replace colons with underscores in the subscriber name.
		return name.replace(':', '_');
	}
	
}
