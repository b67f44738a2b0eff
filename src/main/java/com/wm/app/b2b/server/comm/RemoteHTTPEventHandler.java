/*
 * Lets a remote client wait over an HTTP link until a named server event fires. handleMessage
 * resolves the body's EVENT_NAME to a sample event, subscribes a RemoteSubscriber with
 * EventManager, starts an HTTPSocketMonitor thread on the current socket, then blocks the handling
 * thread in waitForEvent and unsubscribes once it returns. An optional eventUniqueID is recorded
 * while waiting, so a later message with the same ID unblocks that wait. For shutdown events on a
 * ServerHTTPLink, the socket is kept by session ID so that shutdown() or unregisterShutdownEvent
 * can close it.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerHTTPLink;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.app.b2b.server.event.ShutDownEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.event.Event;

import java.io.IOException;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class RemoteHTTPEventHandler implements IMessageHandler {

  static final boolean log = false;

  /**
   * Maps event names to sample events, used only to find the event class to subscribe to; the
   * constructor stores only the shutdown event under "SHUTDOWN_EVENT".
   */
  private static Hashtable sampleEvents;
  /**
   * Filled only for shutdown events arriving on a ServerHTTPLink with a non-blank session ID.
   */
  private Hashtable<String,Socket> sockets = new Hashtable<String,Socket>();
  /**
   * Pending waits keyed by eventUniqueID, present from just before waitForEvent until it returns.
   */
  private Map<String,RemoteSubscriber> remoteSubscribers = new Hashtable<String,RemoteSubscriber>();

  public RemoteHTTPEventHandler() {
    sampleEvents = new Hashtable(11);
    ShutDownEvent sample = new ShutDownEvent(0);
    sampleEvents.put("SHUTDOWN_EVENT", sample);
  }

  public void handleMessage(ILink link, IMessage requestMsg) {

    if (requestMsg != null) {

      IData body = requestMsg.getData();

      if (body != null) {

        IDataCursor cr = body.getCursor();

        String eventID = null;
        // Cancellation runs before the event name is read, so one message can end an earlier wait
        // with its ID and then start a new wait under that same ID, registered later.
        if(cr.first("eventUniqueID")) {
        	eventID = (String) cr.getValue();
        	if (eventID != null) {
        		RemoteSubscriber remoteSubscriber = remoteSubscribers.remove(eventID);
        		if (remoteSubscriber != null) {
	                // notify the fact that the subscription has been canceled
	                remoteSubscriber.unBlockFromWait();
        		}
        	}
        }
        
        if (cr.first("EVENT_NAME")) {

          String eventName = (String) cr.getValue();

          Event event = (Event) sampleEvents.get(eventName);

          // Unknown event names fall through with no subscription and no reply.
          if (event != null) {

            String sessionid = null;

            if (event instanceof ShutDownEvent &&
                link instanceof ServerHTTPLink) {
              sessionid = ((ServerHTTPLink)link).getSessionId();
            }

            RemoteSubscriber rSubscriber = new RemoteSubscriber(eventName, link, (WmMessage)requestMsg, true);
            EventManager.subscribe(event.getClassName(), rSubscriber);

            try {

              // Null session IDs and blank ones such as "  " skip this map, and their sockets are
              // not closed by shutdown().
              Socket sock = InvokeState.getCurrentSocket();

              if (sessionid != null && sessionid.trim().length() != 0) {
                sockets.put(sessionid, sock);
              }

              HTTPSocketMonitor sm = new HTTPSocketMonitor(link, sock, event,
                  rSubscriber);
              // The monitor runs until setRunning(false) below.
              Thread t = new Thread(sm, "webM RemoteHTTPEventHandler HTTPSocketMonitor");
              t.start();

              if (eventID != null) {
            	  remoteSubscribers.put(eventID, rSubscriber);
              }

              // Blocks until the event arrives or unBlockFromWait is called from another message
              // carrying this eventUniqueID.
              rSubscriber.waitForEvent(event.getClassName());

              EventManager.unsubscribe(event.getClassName(),rSubscriber.getID());
              
              if (eventID != null) {
            	  remoteSubscribers.remove(eventID);
              }

              sm.setRunning(false);

            } catch (Exception e) {}
          }
        }
      }
    }
  }

  public void shutdown() {
    // Each close is guarded separately, so one failing socket does not stop the others from being
    // closed.
    Iterator<Socket> iter = sockets.values().iterator();

    try {
      while (iter.hasNext()) {
        try {
          Socket sock = (Socket) iter.next();
          sock.close();
        } catch (Exception e) {}
      }
    } catch (Exception e) {}
  }

  public void unregisterShutdownEvent(String sessionId) {
    try {
      // Removing first means a second call for the same session finds nothing and closes nothing.
      Socket s = sockets.remove(sessionId);
      if (s != null) {
        s.close();
      }
    }
    catch (IOException ioe) {
      Server.logError(ioe);
    }
  }
}
