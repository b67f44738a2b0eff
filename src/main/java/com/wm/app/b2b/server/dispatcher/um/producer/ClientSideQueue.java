/*
 * Holds outgoing messages in a local persistent store and sends them to the messaging server from
 * one background thread. persist wraps a document, its event description and optional ids in an
 * IData, encodes it to bytes, and inserts it in the main queue; startTask then submits a
 * Dispatcher when there is work. The Dispatcher opens a Producer while the alias is connected and
 * publishing is not suspended. It drains the retry queue one message at a time before taking
 * batches from the main queue, moving the rest of a failed batch to the retry queue so order
 * holds. Alias state changes arrive through update, and _taskLatch wakes a waiting Dispatcher;
 * pop, peek and clearQueue work only while the alias is neither connected nor enabled.
 */
package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nPublishPausedException;
import com.pcbsys.nirvana.client.nRequestTimedOutException;
import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.impl.MessageImpl;
import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.exceptions.ResourceUnavailableException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.resources.MessagingBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.coder.DeepCloneReferenceManager;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.sync.LatchedSemaphore;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class ClientSideQueue implements Observer
{
   //
   // Tunable for client side queue behavior
   //

   private final static String BATCH_PROCESSING_PROPERTY =
      "watt.server.messaging.csq.batchProcessingSize";

   private final static int BATCH_PROCESSING_DEFAULT = 25;

   /**
    * Read once at class load; processMessagesInOrder takes up to this many messages per batch from
    * the main queue, 25 unless the property sets another value.
    */
   private final static int BATCH_PROCESSING =
      Config.getPositiveIntProperty(BATCH_PROCESSING_DEFAULT,
	                                BATCH_PROCESSING_PROPERTY);


   private final static String MAX_REDELIVERY_COUNT_PROPERTY =
      "watt.server.messaging.csq.maxRedeliveryCount";

   private final static int MAX_REDELIVERY_COUNT_DEFAULT = 5;

   /**
    * Read once at class load; rollbackOrReject discards a message whose delivery count reaches
    * this limit.
    */
   private final static int MAX_REDELIVERY_COUNT =
      Config.getPositiveIntProperty(MAX_REDELIVERY_COUNT_DEFAULT,
	                                MAX_REDELIVERY_COUNT_PROPERTY);

   // Number of seconds storeIsDrained() waits for the draining task
   // when set; otherwise the wait depends on the number of queued messages.
   private final static String CSQ_PUBLISH_DELAY_PROPERTY =
      "watt.server.messaging.csq.publishDelayWhileDraining";

   private final static int CSQ_PUBLISH_DELAY_PROPERTY_DEFAULT = 0;

   private static int CSQ_PUBLISH_DELAY;

   /**
    * Capped at 60 seconds, so a property of 90 yields 60; the default 0 leaves storeIsDrained on
    * its count-based waits.
    */
   static
   {

      CSQ_PUBLISH_DELAY =
         Config.getPositiveIntProperty(CSQ_PUBLISH_DELAY_PROPERTY_DEFAULT,
                                       CSQ_PUBLISH_DELAY_PROPERTY);

      // max delay time allowed is 1 minute
      if ( CSQ_PUBLISH_DELAY > (60) )
         CSQ_PUBLISH_DELAY = 60;
   }


   private MessagingLogger _messagingLogger;
   private UMConnectionAlias _alias;

   /**
    * Main store, filled by persist and read in batches.
    */
   private ExplicitAckQueue _queue;
   private String _queueName;

   /**
    * Holds messages moved out of a failed batch; each pass, pop and peek read it before the main
    * queue.
    */
   private ExplicitAckQueue _retryQueue;
   private String _retryQueueName;

   /**
    * Future of the latest Dispatcher; replaced in startTask only once the previous one is done,
    * and awaited by storeIsDrained.
    */
   private Future<Boolean> _taskHandle;
   /**
    * One worker thread, so Dispatcher runs never overlap.
    */
   private ExecutorService _taskExecutor;

   /**
    * Posted by startTask and shutdown to wake a Dispatcher blocked in semWaitReset before its
    * timeout.
    */
   private LatchedSemaphore _taskLatch;

   /**
    * Set by shutdown and checked at the top of each Dispatcher loop.
    */
   private boolean _shutdownFlag = false;

   ClientSideQueue(UMConnectionAlias alias,
                   String queueName, ExplicitAckQueue queue,
                   String retryQueueName, ExplicitAckQueue retryQueue)
     throws LwqException
   {
      this._alias = alias;

      this._queue = queue;
      this._queueName = queueName;

      this._retryQueue = retryQueue;
      this._retryQueueName = retryQueueName;

      this._messagingLogger =
         new MessagingLogger(_alias, MessagingLogger.Type.MSG_PRODUCER);

      this._taskExecutor =
         Executors.newSingleThreadExecutor( new ThreadFactory()
         {
            public Thread newThread(Runnable r)
            {
               return new Thread(r, "UM CSQ: " + _queueName);
            }
         });

      this._taskLatch = new LatchedSemaphore();

      // Registered last, so update can only be called once all fields are set.
      this._alias.addObserver(this);
   }


   public void persist(EventDescription ed, IData msg,
                       String msgId, String pubId,
                       String tag)
      throws LwqException, MessagingSubsystemException
   {
      // Same as the full overload with no destination id.
      persist(ed, msg, msgId, pubId, null, tag);
   }


   public void persist(EventDescription ed, IData msg,
                       String msgId, String pubId,
                       String destId, String tag)
      throws LwqException, MessagingSubsystemException
   {
      if (msg == null)
         throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                               "message");

      if (ed == null)
         throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                               "eventDescription");

      IDataCursor ic = msg.getCursor();
      // A document gets an activation only if it has an "_env" envelope with no activation and
      // generation returns a value; the caller's document is changed in place.
      IData env = IDataUtil.getIData(ic, "_env");
      if ( env != null )
      {
         ic = env.getCursor();
         String activation = IDataUtil.getString(ic, "activation");
         if ( activation == null )
         {
            activation = EnvelopeData.generateActivation();
            if ( activation != null )
               IDataUtil.put(ic, "activation", activation);
         }
      }


      Name name = ed.getBrokerEventTypeName();
      if (name == null)
         throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                                "eventDescription: event name");

      // The keys written here are the ones sendMessage reads back; null or empty ids are left out,
      // so sendMessage sees null for them.
      IData dataWrapper = IDataFactory.create();
      ic = dataWrapper.getCursor();
      IDataUtil.put(ic, "msg", msg);
      IDataUtil.put(ic, "ed", ed.getAsData());

      if (msgId != null && msgId.length() > 0)
         IDataUtil.put(ic, "msgId", msgId);

      if (pubId != null && pubId.length() > 0)
         IDataUtil.put(ic, "pubId", pubId);

      if (destId != null && destId.length() > 0)
         IDataUtil.put(ic, "destId", destId);

      if (tag != null && tag.length() > 0)
         IDataUtil.put(ic, "tag", tag);

      ic.destroy();

      Message lwqMessage = _queue.createMessage();

      // The event type name becomes the application id, which rollbackOrReject reports when it
      // drops the message.
      lwqMessage.setAppMsgId(name.toString());

      if (dataWrapper != null)
      {
         byte[] bytes = fromIData(dataWrapper);
         lwqMessage.setBody(bytes);
      }

      // Stored as guaranteed with the time to live multiplied by 1000, e.g. 30 becomes 30000; if
      // the alias is disconnected the message waits until a STARTED notification calls startTask.
      _queue.insert(lwqMessage,
                    Message.StorageType.Guaranteed,
                    4,
                    ed.getTimeToLive() * 1000);


      // If the alias is connected, try to deliver the message now.
      if (_alias.isConnected() == true)
         startTask();
   }


   /**
    * Encodes the wrapper with the binary coder into a buffer that starts at 1024 bytes and grows;
    * an IOException is wrapped.
    */
   private byte[] fromIData(IData data)
      throws MessagingSubsystemException
   {
      byte[] b = null;

      IDataBinCoder coder =
         new IDataBinCoder(new DeepCloneReferenceManager());

      ByteArrayOutputStream baos =
         new ByteArrayOutputStream(1024);

      try
      {
         coder.encode(baos, data);
         b = baos.toByteArray();
      }
      catch (IOException ioe)
      {
         throw new MessagingSubsystemException(ioe);
      }

      return b;
   }


   /**
    * Reverse of fromIData; any decode failure is wrapped, so callers see one exception type.
    */
   private IData toIData(byte[] b) throws MessagingSubsystemException
   {
      IDataBinCoder coder =
         new IDataBinCoder(new DeepCloneReferenceManager());

      try
      {
         return coder.decodeFromBytes(b);
      }
      catch(Exception ex)
      {
         throw new MessagingSubsystemException(ex);
      }
   }


   /**
    * Only STARTED and SERVER_SHUTDOWN act; other states are ignored.
    */
   public void update(Observable o, Object arg)
   {
      if(((ConnectionAlias.RUNTIME_STATE)arg).equals(ConnectionAlias.RUNTIME_STATE.STARTED))
         startTask();
      else if(((ConnectionAlias.RUNTIME_STATE)arg).equals(ConnectionAlias.RUNTIME_STATE.SERVER_SHUTDOWN))
         shutdown();
   }


   /**
    * Synchronized so two callers cannot both see a finished handle and submit two Dispatchers. The
    * semaphore is posted even when one is already running, so a Dispatcher waiting for a
    * connection rechecks at once. A count of 0, or the -1 error value, does nothing.
    */
   public synchronized void startTask()
   {
      if (getMessageCount() > 0)
      {
         if (_taskHandle == null || _taskHandle.isDone())
            _taskHandle = _taskExecutor.submit(new Dispatcher());
         _taskLatch.semPost();
      }
   }


   /**
    * With drain-in-order on, returns true only for an empty store or when the running Dispatcher
    * returns true within the wait. With the delay property at 0 the wait scales with the backlog,
    * e.g. 1200 messages gives 8 seconds. A timeout, interrupt or failure leaves false, as does a
    * backlog with no running Dispatcher.
    */
   public boolean storeIsDrained()
   {
      if (_alias.isConnected() == false)
         return false;

      if (_alias.isCSQDrainInOrder() == false)
        return true;

      boolean drained = false;

      long count = getMessageCount();

      // When count == 0, the store is drained.
      if (count == 0L)
         drained = true;
      else if (_taskHandle != null && _taskHandle.isDone() == false)
      {
         try
         {
            if ( CSQ_PUBLISH_DELAY > 0 )
               drained = _taskHandle.get(CSQ_PUBLISH_DELAY, TimeUnit.SECONDS);
            else if (count > 5000)
               drained = _taskHandle.get(10, TimeUnit.SECONDS);
            else if (count > 1000)
               drained = _taskHandle.get(8, TimeUnit.SECONDS);
            else
               drained = _taskHandle.get(6, TimeUnit.SECONDS);
         }
         catch(TimeoutException timeOut) {}
         catch(InterruptedException interrupted) {}
         catch(ExecutionException execEx) {}
      }

      return drained;
   }


   public long getMessageCount()
   {
      long count = 0;

      try
      {
         // Sum of both stores; any failure gives -1, which callers testing for more than zero
         // treat as no work and storeIsDrained does not treat as empty.
         count = _queue.getNumberOfMessages();
         count += _retryQueue.getNumberOfMessages();
      }
      catch( Exception e )
      {
         count = -1;
      }

      return count;
   }


   private void shutdown()
   {
      // Removing the observer first stops further update calls. cancel(false) does not interrupt,
      // so the posted semaphore and the flag are what end a Dispatcher waiting on the semaphore.
      _alias.deleteObserver(this);
      _taskExecutor.shutdown();

      _queue.close();
      _retryQueue.close();

      _shutdownFlag = true;

      if (_taskHandle != null)
      {
         _taskHandle.cancel(false);
         _taskLatch.semPost();
      }
   }


   /**
    * Retry store first, matching the send order.
    */
   public IData pop() throws MessagingSubsystemException, LwqException
   {
      IData data = popQueue(_retryQueue);

      if (data == null)
      {
         data = popQueue(_queue);
      }

      return data;
   }


   private IData popQueue(ExplicitAckQueue queue)
      throws MessagingSubsystemException, LwqException
   {
      synchronized (queue)
      {
         // Refused while the alias is connected or enabled; both must be off.
         if ((_alias.isConnected() == true) ||
             (_alias.isEnabled() == true))
         {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_POP_CSQ_WHILE_ACTIVE);
         }

         Message lwqMessage = null;

         try
         {
            lwqMessage = queue.remove(0L);
         }
         catch (InterruptedException ignored) {}

         if (lwqMessage != null)
         {
            // The message is acknowledged only after decoding succeeds; a decode failure throws
            // before the acknowledge.
            byte[] bytes = (byte[])lwqMessage.getBody();

            IData data = toIData(bytes);

            queue.acknowledge();

            return data;
         }
      }

      return null;
   }


   public IData peek() throws MessagingSubsystemException, LwqException
   {
      IData data = peekQueue(_retryQueue);

      if (data == null)
      {
         data = peekQueue(_queue);
      }

      return data;
   }


   private IData peekQueue(ExplicitAckQueue queue)
      throws MessagingSubsystemException, LwqException
   {
      synchronized (queue)
      {
         if ((_alias.isConnected() == true) ||
             (_alias.isEnabled() == true))
         {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_PEEK_CSQ_WHILE_ACTIVE);
         }

         // Unlike popQueue, nothing is removed or acknowledged.
         Message lwqMessage = queue.peek();

         if (lwqMessage != null)
         {
            byte[] bytes = (byte[])lwqMessage.getBody();

            return toIData(bytes);
         }
      }

      return null;
   }


   public void clearQueue() throws MessagingSubsystemException, LwqException
   {
      synchronized (_queue)
      {
         ClientSideQueueAdmin admin = DispatchFacade.getClientSideQueueAdmin();

         if ((_alias.isConnected() == true) ||
             (_alias.isEnabled() == true))
         {
            throw new MessagingSubsystemException(MessagingBundle.CANNOT_CLEAR_CSQ_WHILE_ACTIVE);
         }

         // Each store is suspended around its clear and resumed in finally, so a failing clear
         // still resumes it; the main store is handled before the retry store.
         admin.suspendQueue(_queueName);

         try
         {
            _queue.clear();
         }
         finally
         {
            admin.resumeQueue(_queueName);
         }

         admin.suspendQueue(_retryQueueName);

         try
         {
            _retryQueue.clear();
         }
         finally
         {
            admin.resumeQueue(_retryQueueName);
         }
      }
   }


   /**
    * Returns true only when a pass ends with both stores empty. It returns false when the alias is
    * disabled, a Producer cannot be created, a pass throws, or shutdown sets the flag.
    */
   private class Dispatcher implements Callable<Boolean>
   {
      public Boolean call()
      {
         while (_shutdownFlag == false)
         {
            // If the connection was disabled, this thread needs to go.
            if (_alias.isEnabled() == false)
               return false;

            Producer producer = null;

            try
            {
               // Instantiate a new Producer, but only if the connection is alive.
               if (_alias.isConnected() == true &&
                   _alias.isPublishingSuspended() == false)
               {
                  producer = new Producer(_alias);
               }
               else
               {
                  // Otherwise, wait on the latch for a bit and check again.
                  _taskLatch.semWaitReset(30 * 1000);
               }
            }
            catch(Throwable t)
            {
               JournalLogger.logCritical(24,
                                         153,
                                         _alias.getName(),
                                         t.toString());

               return false;
            }

            // If instantiation of the producer was successful, process
            // the queued messages.
            if (producer != null)
            {
               try
               {
                  // Process all messages in batches.
                  processMessagesInOrder(producer);

                  // A new Producer is built for every pass and closed here once the pass returns.
                  producer.close();

                  // When messages remain, e.g. after a single send was left queued, the loop waits
                  // up to 200 ms and starts another pass.
                  if (getMessageCount() < 1)
                     return true;  // no more messages to process
                  else
                     _taskLatch.semWaitReset(200);  // wait briefly before the next pass
               }
               catch(Throwable t)
               {
                  JournalLogger.logCritical(25,
                                            153,
                                            _alias.getName(),
                                            t.toString());

                  return false;
               }
            }
         }

         return false;
      }
   }


   /**
    * Each loop takes one message from the retry store, or else a batch of up to BATCH_PROCESSING
    * from the main store. It returns when the main store is empty or a single send is left queued.
    * A batch of exactly one main-store message goes through processSingleMessage, so the batch
    * path only ever sees the main store.
    */
   private void processMessagesInOrder(Producer producer)
      throws MessagingSubsystemException
   {
      while (true)
      {
         ExplicitAckQueue activeQueue;
         Message[] lwqMessages = null;

         try
         {
            Message lwqMessage = _retryQueue.remove(0L);

            if (lwqMessage != null)
            {
               activeQueue = _retryQueue;
               lwqMessages = new Message[]{ lwqMessage };
            }
            else
            {
               lwqMessages = _queue.remove(BATCH_PROCESSING, 0);

               if (lwqMessages == null || lwqMessages.length <= 0)
                  return;

               activeQueue = _queue;
            }

            if (lwqMessages.length != 1)
            {
               processMultipleMessages(activeQueue, producer, lwqMessages);
            }
            else
            {
               // If we're not able to successfully process a single message, e.g.,
               // the connection failed, we should stop processing.
               if (processSingleMessage(activeQueue, producer, lwqMessages[0]) == false)
                  return;
            }
         }
         catch (InterruptedException ignored) {}
         catch (LwqException lwqe)
         {
            // Any store error ends the pass; the Dispatcher logs it and stops.
            throw new MessagingSubsystemException(MessagingBundle.CSQ_UNABLE_TO_RETRIEVE_MSG,
                                                  lwqe.toString());
         }
      }
   }


   /*
    * If any message fails to be submitted to the UM Producer during
    * this method's iterative processing of lwqMessages, it will then
    * proceed to insert the message (and all remaining queued messages)
    * into the retryQueue.
    * This keeps the original message order if a retryQueue is
    * necessary. Once all the lwqMessages have been enqueued in the
    * retryQueue, the processMessagesInOrder() method will then read
    * the messages from the retryQueue before the main _queue.
    */
   private void processMultipleMessages(ExplicitAckQueue activeQueue,
                                        Producer producer,
                                        Message[] lwqMessages)
      throws MessagingSubsystemException
   {
      // Once false, every later message in the array is copied to the retry store without a send
      // attempt.
      boolean successFlag = true;

      for (int i = 0; i < lwqMessages.length; ++i)
      {
         if (successFlag)
         {
            IData dataWrapper = null;

            try
            {
               byte[] bytes = (byte[])lwqMessages[i].getBody();

               dataWrapper = toIData(bytes);

               JournalLogger.logDebugPlus(2, 998, 153, "Sending message from CSQ for alias: " + _alias.getName() + " (processMultipleMessages:true)");

               sendMessage(producer, dataWrapper, lwqMessages[i]);
            }
            catch (Throwable t)
            {
               try
               {
                  // Move unsuccessful Message to the Retry Queue.
                  // Clearing successFlag sends all remaining messages
                  // to the Retry Queue as well.
                  _retryQueue.insert(lwqMessages[i]);
                  successFlag = false;
               }
               catch (LwqException lwqe)
               {
                  // If a message cannot be copied to the retry store, the whole batch is recovered
                  // into the main store and the pass fails.
                  acknowledge(activeQueue, false);

                  throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE_BC_EX,
                                                        new String[] { lwqe.toString(), t.toString() });
               }
            }
         }
         else
         {
            try
            {
               _retryQueue.insert(lwqMessages[i]);
            }
            catch (LwqException lwqe)
            {
               acknowledge(activeQueue, false);

               throw new MessagingSubsystemException(MessagingBundle.UNABLE_TO_WRITE_TO_CSQ_RETRY_QUEUE,
                                                     lwqe.toString());
            }
         }
      }

      // Acknowledging the batch removes sent messages and copied ones alike, so copied messages
      // remain only in the retry store.
      acknowledge(activeQueue, true);
   }


   // If this method cannot send the message and leaves it queued, it
   // returns false.
   // If it delivers the message, or rejects it after too many
   // redeliveries, it returns true.
   private boolean processSingleMessage(ExplicitAckQueue activeQueue,
                                        Producer producer,
                                        Message lwqMessage)
   {
      IData dataWrapper = null;

      try
      {
         JournalLogger.logDebugPlus(2, 998, 153, "Sending message from CSQ for alias: " + _alias.getName());

         byte[] bytes = (byte[])lwqMessage.getBody();
         dataWrapper = toIData(bytes);

         sendMessage(producer, dataWrapper, lwqMessage);
      }
      catch (ISRuntimeException isrte)
      {
         // Logged and recovered without counting toward the redelivery limit; the pass stops.
         Server.logError(isrte);

         rollbackAndReset(activeQueue, lwqMessage);
         return false;
      }
      catch (ResourceUnavailableException rue)
      {
         Throwable c = rue.getCause();

         // nPublishPausedException means publishing is paused on the connection.
         if (c != null && c instanceof nPublishPausedException)
         {
            // Setting the suspended flag makes the next Dispatcher loop wait on the semaphore
            // instead of opening a Producer.
            rollbackAndReset(activeQueue, lwqMessage);

            // Mark publishing as suspended on the alias right away.
            _alias.setPublishSuspended(true);

            return false;
         }
         else if (c != null && c instanceof nRequestTimedOutException)
         {
            // A request timeout is logged and, like a pause, does not count toward the limit.
            Server.logError(rue);

            rollbackAndReset(activeQueue, lwqMessage);
            return false;
         }
         else
         {
            // Other resource failures count toward the redelivery limit.
            return rollbackOrReject(activeQueue, lwqMessage, rue);
         }
      }
      catch (Throwable t)
      {
         return rollbackOrReject(activeQueue, lwqMessage, t);
      }

      // Reached only after send returned, so the message leaves its store.
      acknowledge(activeQueue, true);

      return true;
   }


   /*
    * Rollback -- recover -- the message queue and set the delivery-count
    * to zero, so a transient send failure doesn't count toward the
    * redelivery limit.
    */
   private void rollbackAndReset(ExplicitAckQueue activeQueue,
                                 Message msg)
   {
      acknowledge(activeQueue, false);

      // Only MessageImpl instances get the count reset; other Message types keep theirs.
      if (msg instanceof MessageImpl)
         ((MessageImpl)msg).setDeliveryCount(0);
   }


   /*
    * Delete the message and log an error once it reached the redelivery
    * limit; otherwise recover the queue for another attempt.
    */
   private boolean rollbackOrReject(ExplicitAckQueue activeQueue,
                                    Message msg,
                                    Throwable t)
   {
      int deliveryCount = msg.getDeliveryCount();

      // With MAX_REDELIVERY_COUNT 5, a delivery count of 5 or more rejects, and 4 or less retries.
      if (deliveryCount > (MAX_REDELIVERY_COUNT - 1))
      {
         String[] emsg =
         {
            _alias.getName(),
            msg.getAppMsgId(),
            "" + MAX_REDELIVERY_COUNT,
            t.toString()
         };

         JournalLogger.logError(26, 153, emsg);

         if (_messagingLogger.isLoggable())
         {
            _messagingLogger.logDebug(9,
                                      msg.getAppMsgId(),
                                      _alias.getName(),
                                      null);
         }

         // Acknowledging drops the message for good, and returning true lets the pass continue
         // with the next one.
         acknowledge(activeQueue, true);

         return true;
      }
      else
      {
         // The recovered message stays queued, and the false return ends the pass.
         acknowledge(activeQueue, false);

         return false;
      }
   }

   private void sendMessage(Producer producer, IData dataWrapper, Message lwqMessage)
      throws MessagingSubsystemException, ResourceUnavailableException, InvalidDocumentException
   {
      // Reads back the keys persist wrote.
      IDataCursor ic = dataWrapper.getCursor();

      IData msg = IDataUtil.getIData(ic, "msg");
      IData edData = IDataUtil.getIData(ic, "ed");
      String msgId = IDataUtil.getString(ic, "msgId");
      String tag = IDataUtil.getString(ic, "tag");
      boolean deliverToDestId = false;
      String destId = IDataUtil.getString(ic, "destId");
      // A non-empty destId switches delivery to that destination.
      if (destId != null && destId.length() > 0)
          deliverToDestId = true;

      String pubId = IDataUtil.getString(ic, "pubId");

      // An absent publisher id falls back to the alias's default client id.
      if (pubId == null || pubId.length() < 1)
         pubId = _alias.getDefaultClientID();

      EventDescription ed = EventDescription.create(edData);

      Name name = ed.getBrokerEventTypeName();

      // Same event-name check as persist, since the stored description is rebuilt from data.
      if (name == null)
         throw new MessagingSubsystemException(MessagingBundle.MISSING_REQUIRED_PARAMETER,
                                               "ClientSideQueue#processMultipleMessages: EventDescription.channelName");

      String channelName = name.toString();

      // The asset is set to the channel before either log call.
      _messagingLogger.setAsset(channelName);

      if (_messagingLogger.isLoggable())
      {
         _messagingLogger.logInfo(7,
                                  msgId,
                                  _alias.getName(),
                                  channelName);
      }

      producer.send(_alias, channelName, true, ed.getTimeToLive(),
                    msg, msgId, pubId, destId, tag, false, deliverToDestId);

      if (_messagingLogger.isLoggable())
      {
         _messagingLogger.logDebug(8,
                                   msgId,
                                   _alias.getName(),
                                   channelName);
      }
   }


   /**
    * success true commits the taken messages and false returns them to the queue. An
    * OutOfMemoryError is retried after 3-second sleeps, and every other failure is only logged.
    */
   private void acknowledge(ExplicitAckQueue queue, boolean success)
   {
      try
      {
         try
         {
            if (success == true)
               queue.acknowledge();
            else
               queue.recover();
         }
         catch (OutOfMemoryError oom)
         {
            JournalLogger.logDebug(28,
                                   134,
                                   _alias.getName());

            // Trace: after the first OutOfMemoryError, attempts repeat until one succeeds or a
            // failure finds the count at 3. That allows four retries and about 12 seconds of sleep
            // before the error is rethrown.
            int oomRetryCount = 0;

            while (true)
            {
               try { Thread.sleep(3 * 1000); } catch (InterruptedException ignore) {}

               try
               {
                  if (success == true)
                     queue.acknowledge();
                  else
                     queue.recover();

                  break;
               }
               catch (OutOfMemoryError oome)
               {
                  // Give up after three more failed retries.
                  if (oomRetryCount >= 3)
                     throw oome;
                  else ++oomRetryCount;
               }
            }

            JournalLogger.logDebug(29,
                                   134);
         }
      }
      catch (Throwable t)
      {
         // The outer catch logs any failure, including that rethrown error, so callers never see
         // acknowledge fail.
         JournalLogger.logError(30,
                                134,
                                _alias.getName(),
                                t.toString());
      }
   }
}
