/*
 * Defers UM publishes until the top-level service of the current thread ends. addEvent stores each
 * event, with its alias and channel names, in a container held by the thread's invoke state, and
 * registers one completion listener when that container is first created. On the matching
 * top-level completion the listener detaches itself and the container. It publishes the events in
 * order only if the service raised no exception, and clears them either way. With no invoke state,
 * an event is published at once.
 */
package com.wm.app.b2b.server.dispatcher.um.producer;

import com.pcbsys.nirvana.client.nChannel;
import com.pcbsys.nirvana.client.nConsumeEvent;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.data.IData;
import com.wm.util.JournalLogger;

/**
 * Keeps the events that a service publishes "on success" in its invoke state and sends them
 * when the top-level service of the thread has ended without error; on error they are dropped.
 */
public class PublishOnSuccessManager {

    private static final PublishOnSuccessManager _instance = new PublishOnSuccessManager();

    private PublishOnSuccessManager() {
    }

    public static PublishOnSuccessManager getInstance() {
        return _instance;
    }

    /** An event with the alias and channel it goes to. */
    static class PendingEvent {
        final nConsumeEvent event;
        final String aliasName;
        final String channelName;

        PendingEvent(nConsumeEvent event, String aliasName, String channelName) {
            this.event = event;
            this.aliasName = aliasName;
            this.channelName = channelName;
        }
    }

    /** Sends the events of one invoke state once its top-level service has ended. */
    private static class Completion implements ServiceCompletionImpl.Listener {
        /**
         * Captured when the listener is built, which addEvent does on the publishing thread;
         * completions reported on any other thread are ignored.
         */
        private final Thread _thread = Thread.currentThread();
        private final PublishOnSuccessEventContainer _container;

        Completion(PublishOnSuccessEventContainer container) {
            _container = container;
        }

        public void serviceCompleted(BaseService se, IData pipeline, ServiceStatus status) {
            // Completions of nested services return early, so the events wait for the outermost
            // service of the thread.
            if (Thread.currentThread() != _thread || status == null || !status.isTopService()) {
                return;
            }
            // The listener removes itself before doing anything else, so it acts once per
            // container.
            ServiceCompletionImpl.getInstance().removeListener(this);
            InvokeState state = InvokeState.getCurrentState();
            // The invoke state's container is cleared only while it is still this one, so a
            // different container set on the state in the meantime is left in place.
            if (state != null && state.getPublishOnSuccessEventContainer() == _container) {
                state.setPublishOnSuccessEventContainer(null);
            }
            // Both the reported and the thrown exception must be null; either one makes the events
            // be dropped unsent.
            if (status.getException() == null && status.getThrownException() == null) {
                for (Object o : _container.getEvents()) {
                    try {
                        // A failed send is logged and the loop continues, so one bad alias or
                        // channel does not stop the remaining events.
                        send((PendingEvent) o);
                    } catch (Exception e) {
                        JournalLogger.logError(998, 153, "Publish on success failed: " + e);
                    }
                }
            }
            // Runs on both success and failure, so the events are never sent twice.
            _container.clear();
        }
    }

    /**
     * Keeps the event for sending when the running service succeeds; without a running service
     * it is sent now.
     */
    public void addEvent(nConsumeEvent event, String aliasName, String channelName) throws MessagingSubsystemException {
        PendingEvent pending = new PendingEvent(event, aliasName, channelName);
        InvokeState state = InvokeState.getCurrentState();
        // With no invoke state there is nothing to wait for, and any send failure reaches the
        // caller here as a MessagingSubsystemException.
        if (state == null) {
            send(pending);
            return;
        }
        PublishOnSuccessEventContainer container = state.getPublishOnSuccessEventContainer();
        // The first event of a service creates the container and its listener; later events join
        // the same container, so one listener serves all of them.
        if (container == null) {
            container = new PublishOnSuccessEventContainer();
            state.setPublishOnSuccessEventContainer(container);
            ServiceCompletionImpl.getInstance().addListener(new Completion(container));
        }
        container.add(pending);
    }

    static void send(PendingEvent pending) throws MessagingSubsystemException {
        // The alias and the channel are resolved by name when the event is sent, not when it was
        // added.
        UMConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getUMConnectionAlias(pending.aliasName);
        nChannel channel = alias.lookupChannel(alias.getProducerSession(), pending.channelName);
        try {
            channel.publish(pending.event);
        } catch (Exception e) {
            throw new MessagingSubsystemException(e);
        }
    }
}
