/*
 * Wraps one event received from the event routing library together with its receive details and
 * acknowledgement handler, so the trigger machinery can read, identify and acknowledge it. The
 * constructor rejects a null event or handler, but accepts null receive details.
 */
package com.wm.app.b2b.server.dispatcher.des.trigger;

import com.zallador.events.Event;
import com.zallador.events.common.EventException;
import com.zallador.events.routing.subscriber.AnyOrderAckHandler;
import com.zallador.events.routing.subscriber.ReceiveInfo;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.resources.MessagingBundle;

public class DESConsumerEvent
{
   private Event _event;
   private ReceiveInfo _receiveInfo;
   private AnyOrderAckHandler _anyOrderAckHandler;
    
   public DESConsumerEvent(Event event,
                           ReceiveInfo receiveInfo,
                           AnyOrderAckHandler anyOrderAckHandler) throws MessagingSubsystemException
   {
       super();
       if (event == null ) {
           throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DESConsumerEvent event");
       }
       if (anyOrderAckHandler== null ) {
            throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER, "DESConsumerEvent deliveryCompleteHandler");
       }
       this._event = event;
       this._receiveInfo = receiveInfo;
       this._anyOrderAckHandler = anyOrderAckHandler;
   }
    
   public Event getEvent() {
       return _event;
   }
   
   /**
    * Returns null when the event cannot supply its id, because the EventException is swallowed.
    */
   public String getEventId() {
       String eventId = null;
       try {
           eventId = _event.getEventId();
       } catch (EventException e) {
           // ignore for now
       }
       return eventId;
   }
 
   /**
    * Without receive details, the event counts as a first delivery.
    */
   public boolean isRedelivered() {
       boolean isRed = false;
       if (_receiveInfo != null) {
           isRed = _receiveInfo.isRedelivered();
       }
       return isRed;
   }

   /**
    * Every event is reported as reliable, so DESExecutionTask treats it as persistent and may
    * check it for duplicates.
    */
   public boolean isReliable() {
       return true;
   }

   public void ack() {
      _anyOrderAckHandler.ackEvent();
   }
    
   public void rollback() {
      // noop
   }  
}
