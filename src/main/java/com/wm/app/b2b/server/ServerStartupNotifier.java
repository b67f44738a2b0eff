/*
 * Defers service invocations until the server has finished starting. registerForStartup queues
 * service-name and pipeline pairs in a shared static queue, and the first registration starts a
 * single background thread. That thread waits for startup, then drains the queue, handing each
 * pair to ThreadManager as a ServiceCaller. Each ServiceCaller invokes its service as the admin
 * user with access checks off.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;

import java.util.concurrent.ConcurrentLinkedQueue;

public class ServerStartupNotifier
{

    private static ConcurrentLinkedQueue<Object[]> subscribers;
    private static Thread notifier;

    public void waitForStartup()
    {
        if (!Server.isRunning())
            Server.waitForStartup();
    }

    /**
     * Once the server is running, the call returns at once and the service is never queued or
     * invoked.
     */
    public void registerForStartup(String service, IData pipeline)
    {
        if (Server.isRunning())
            return;

        boolean firstSubscriber = false;

        // The queue is created on the first registration only, and only that call starts the
        // notifier thread.
        if (subscribers == null)
        {
            firstSubscriber = true;
            subscribers = new ConcurrentLinkedQueue<>();
        }

        subscribers.add(new Object[] {service, pipeline});

        if (firstSubscriber)
            startNotifier();
    }

    private void startNotifier()
    {
        if (notifier == null)
        {
            notifier = new Thread()
            {
                @Override
                public void run()
                {
                    Server.waitForStartup();

                    while (!subscribers.isEmpty())
                    {
                        // Each queued array holds the service name string at index 0 and its
                        // pipeline at index 1.
                        ServiceCaller caller = new ServiceCaller(subscribers.poll());
                        ThreadManager.runTarget(caller);
                    }
                }
            };

            notifier.start();
        }
    }

    class ServiceCaller implements Runnable
    {
        private NSName service;
        private IData pipeline;

        ServiceCaller(Object[] data)
        {
            service = NSName.create((String)data[0]);
            pipeline = (IData)data[1];
        }

        @Override
        public void run()
        {
            try
            {
                // The session and admin user are bound to the invoking thread's state before the
                // access check is turned off.
                Session session = new Session("port-initialization startup service");
                InvokeState.setCurrentSession(session);
                InvokeState.setCurrentUser(UserManager.getAdminUser());

                // skip access checks for the startup service
                InvokeState.getCurrentState().setCheckAccess(false);

                Service.doInvoke(service, pipeline);
            }
            catch (Exception e)
            {
                // Errors are logged to the server log and the journal with the service's full
                // name, and are not rethrown.
                Server.logError(e);
                JournalLogger.logError(56,
                                       28, service.getFullName(), e.getMessage());
            }
        }
    }

}
