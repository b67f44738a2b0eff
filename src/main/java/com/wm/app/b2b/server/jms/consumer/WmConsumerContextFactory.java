package com.wm.app.b2b.server.jms.consumer;

import COM.activesw.api.client.BrokerClientInfo;

import com.talrero.jms.WmJMSFactory;
import com.talrero.jms.WmMessageConsumer;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmTopicImpl;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.NativeWMConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.lang.SerializationUtils;

public class WmConsumerContextFactory extends ConsumerContextFactory {

    public static final boolean WMJMS_CLIENT_ID_SHARING = Config.getBooleanProperty(
        true, "watt.server.jms.trigger.wmjms.clientIDSharing");

    private static final String PREFETCH_SIZE_PROPERTY =
        "watt.server.jms.trigger.maxPrefetchSize";
    private static final int PREFETCH_SIZE_DEFAULT = 10;

    private int _maxReceive;
    
    
    /**
     * Constructor
     * @param connectionAlias
     * @param trigger
     */
    public WmConsumerContextFactory(ConnectionAlias connectionAlias, 
        JMSTrigger trigger) {
        super(connectionAlias, trigger);

        // determine the max prefetch size. Trigger value takes 
        // precedence, followed by property, then hardcoded default.
        int triggerPrefetchSize = trigger.getPrefetchSize();
        if (triggerPrefetchSize >= 0)
            _maxReceive = triggerPrefetchSize;
        else {
            _maxReceive = Config.getIntProperty(
                PREFETCH_SIZE_DEFAULT, PREFETCH_SIZE_PROPERTY);
        }
    }


    /**
     * Creates a MessageConsumer from the specified destinationFilterPair, and
     * session.
     * 
     * @param destinationFilterPair
     * @param session
     * @return the created consumer
     */
    protected MessageConsumer createMessageConsumer(
        JMSDestinationFilterPair destinationFilterPair, Session session) throws JMSException, JMSSubsystemException, ResourceUnavailableException {

        Object dest = null;
        MessageConsumer consumer = null;
        String destName = destinationFilterPair.getDestinationName();
        int destType = destinationFilterPair.getDestinationType();
        String messageSelector = destinationFilterPair.getMesageSelector();
        String subName = destinationFilterPair.getDurableSubscriberName();
        
        // Get the destination. For WM, do a lookup similar to what's done by the client;
        // for others do standard JNDI lookups.
        if(destType == 1 &&  subName != null && subName.length() > 0) {
            try {
                if (_connectionAlias instanceof NativeWMConnectionAlias) { 
                    dest = (Destination)WmJMSFactory.getTopic(destName);
                } else {
                    dest = _connectionAlias.getDestination(destName, destType);
                }
                
                // Work on a copy of the looked-up topic.
                if(dest instanceof WmTopicImpl){
                    WmTopicImpl topicImplClone = (WmTopicImpl)dest;
                    dest = (Destination)SerializationUtils.clone((WmTopicImpl) topicImplClone);

                }
                
                // Get shared state settings and set them on the WM Topic.
                // The BrokerClientInfo is looked up by subscriberName.
                String shared_event_ordering = null;
                BrokerClientInfo clientInfo = _connectionAlias.getSubscriberClientInfo(subName);
                
                if(clientInfo == null) {
                    // if info for a subscriberName is not present, then set the global
                    // value for client id sharing
                    if (WMJMS_CLIENT_ID_SHARING) {
                        ((WmTopic)dest).setSharedState(true);
                    } else {
                        ((WmTopic)dest).setSharedState(false);
                    }
                    // shared state ordering
                    if (_trigger.allowsConcurrent()) {
                        ((WmTopic)dest).setSharedStateOrdering(0);                        
                    } else {
                        // concurrency not allowed by trigger,
                        // so ensure consumer actually runs serial.
                        ((WmTopic)dest).setSharedStateOrdering(1);
                    }

                }else{
                    // information found for this subscriberName. So set sharing and ordering 
                    // information accordingly                
                    shared_event_ordering = clientInfo.shared_event_ordering;
                    
                    // "Publisher" selects publisher side ordering, anything else concurrent.
                    if("Publisher".equals(shared_event_ordering)){
                        ((WmTopic)dest).setSharedStateOrdering(1);
                    }else{
                        ((WmTopic)dest).setSharedStateOrdering(0);
                    }
                    
                    if (clientInfo.can_share_state) {
                        ((WmTopic)dest).setSharedState(true);
                    } else {
                        ((WmTopic)dest).setSharedState(false);
                    }
                }
            } catch(Exception ex) {
                throw new JMSSubsystemException(ex);
            }
        } else {
            dest = _connectionAlias.getDestination(destName, destType);
        }

        // create the consumer
        if (dest instanceof Queue) {
            consumer = session.createConsumer((Destination) dest, messageSelector);
        } else {
            boolean noLocal = destinationFilterPair.getDurableSubscriberNoLocal();
            
            if(subName == null || subName.trim().length() <= 0){
                // not a dura sub
                consumer = session.createConsumer((Destination)dest, messageSelector);
            }
            else {
                // durable sub		
                consumer = session.createDurableSubscriber(
                    (Topic)dest, encodeName(subName), messageSelector, noLocal); 
            }
        }

        if(consumer instanceof WmMessageConsumer) {
            int maxReceiveSize = (_maxReceive < 1)
                ? 1 // force min prefetch size if user configures below 1.
                : _maxReceive;

            JournalLogger.logDebugPlus(4, 80, 134, maxReceiveSize);

            try{
                ((WmMessageConsumer)consumer).setMaxReceive(maxReceiveSize);
            }catch(JMSException jmse){
                throw new JMSSubsystemException(jmse);
            }
        }
        
        return consumer;
    }
}
