package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;

import java.util.ArrayList;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * Consumer context factory to create consumer contexts for the
 * join JMS trigger feature.
 */
public class NirvanaComplexConsumerContextFactory extends ComplexConsumerContextFactory
{
  /**
   * Internal index corresponding the the destination
   * in the trigger destination list that this
   * ContextFactory's consumer context will be
   * responsible for listening to.
   */
  private int _triggerJoinIndex;
  
  /**
   * Constructs a factory to build {@link ConsumerContext} objects.
   * 
   * @param trigger          the triggger to create consumers for.
   * @param connectionAlias  the connection alias to use.
   */
  public NirvanaComplexConsumerContextFactory(
      ConnectionAlias connectionAlias,
      JMSTrigger trigger,
      String triggerConnectionID,
      int triggerJoinIndex)
  {
    super(connectionAlias, trigger, triggerConnectionID);
    // A value of -1 means the context listens on every destination. Any other value must be a
    // valid index into the trigger's destination list.
    _triggerJoinIndex = triggerJoinIndex;
  }
  
  /**
   * Creates a consumer context.
   * 
   * @throws JMSSubsystemException
   *    if consumers for any of the destinations in the trigger could not be
   *    created, because they do not exist or are in some other way unable to
   *    be obtained.
   * @throws ResourceUnavailableException 
   *    if access to the resources needed to create consumers is otherwise
   *    unavailable (e.g., a connection is down or inoperable). 
   */
  @Override
  public ConsumerContext createConsumerContext() throws JMSSubsystemException, ResourceUnavailableException
  {
    Session session;
    // A transacted alias ignores the trigger's acknowledge mode. Either way, the session is named
    // by the trigger name plus the connection ID.
    if (_connectionAlias.isTransacted())
    {
      session = _connectionAlias.createTransactedSession(_trigger.getName() + _triggerConnectionID, _trigger);
    }
    else
    {
      session = _connectionAlias.createSession(_trigger.getName() + _triggerConnectionID, _trigger.getAcknowledgeMode(), _trigger);
    }
    return create(session, _destinations);
  }
  
  /**
   * Create a consumer context for the given session and destinations. Unless the join
   * index is -1, this context is limited to listening for the 1 destination at join index.
   * This is because join index is used to determine what destination this consumer
   * context will listen to and only one consumer context needs to exist for the destination.
   * 
   * @throws JMSSubsystemException
   */
  @Override
  protected ConsumerContext create(Session session, ArrayList<JMSDestinationFilterPair> destinations) throws JMSSubsystemException
  {
    boolean created = false;
    try
    {
      // With -1, one consumer is created per destination, in list order, and the context receives
      // the full list.
      if (_triggerJoinIndex == -1)
      {
        MessageConsumer [] messageConsumer = new MessageConsumer [_destinations.size()];
        for(int j=0; j < _destinations.size(); j++)
        {
          messageConsumer[j] = createMessageConsumer(_destinations.get(j), session);
        }
        created = true;
        return new ConsumerContext(session, messageConsumer, destinations);
      }
      else
      {

        // For a join index, the context gets a list holding only that destination, so its
        // consumers and destinations stay aligned one to one.
        MessageConsumer [] messageConsumer = new MessageConsumer [1];
        messageConsumer[0] = createMessageConsumer(_destinations.get(_triggerJoinIndex), session);
        ArrayList<JMSDestinationFilterPair> singleJoinDest = new ArrayList<JMSDestinationFilterPair>();
        singleJoinDest.add(_destinations.get(_triggerJoinIndex));
        created = true;
        return new ConsumerContext(session, messageConsumer, singleJoinDest);
      }
    }
    catch (InvalidDestinationException ide)
    {
      throw new JMSSubsystemException(ide);
    }
    catch (JMSException jmse)
    {
      throw new ResourceUnavailableException(jmse);
    }
    catch (JMSSubsystemException jmss)
    {
      throw jmss;
    }
    catch (Throwable t)
    {
      Server.logError(t);
      throw new JMSSubsystemException(t);
    } 
    finally
    {
      if (!created)
        closeQuietly(session, new MessageConsumer[0]);
    }
  }
  
  /**
   * Returns the index of the destination this factory's consumer context listens to, or -1 for all.
   */
  public int getTriggerJoinIndex()
  {
    return _triggerJoinIndex;
  }
}
