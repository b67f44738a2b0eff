/*
 * Watches the client socket of a waiting remote event subscription on its own thread. It reads
 * single bytes until the peer closes the stream, a read fails or times out, or the owner clears
 * the running flag. On close or failure it unsubscribes the subscriber, closes the socket and
 * wakes the thread blocked waiting for the event.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.RemoteSubscriber;
import com.wm.io.comm.ILink;
import com.wm.util.Config;
import com.wm.util.event.Event;

import java.io.InputStream;
import java.net.Socket;

class HTTPSocketMonitor implements Runnable {

	private Socket _sock;
	private Event _event;
	private RemoteSubscriber _rSubscriber;
	private int timeout;
	private boolean _isRunning = true;

	public HTTPSocketMonitor(ILink link, Socket sock, Event event,
			RemoteSubscriber subscriber) {
		_sock = sock;
		_event = event;
		_rSubscriber = subscriber;
		// The property is in seconds and is scaled to milliseconds for setSoTimeout, where 0 means
		// a read never times out.
		timeout = Config.getPositiveIntProperty(0,
				"watt.server.event.monitor.timeout") * 1000;
	}

	public synchronized void setRunning(boolean running) {
		_isRunning = running;
	}

	synchronized boolean keepRunning() {
		return _isRunning;
	}

	public void run() {
		try {
			_sock.setSoTimeout(timeout);
			InputStream stream = _sock.getInputStream();
			int streamRead = 0;
			// block in a loop reading until socket is closed, or until we are
			// told not to.
			while (keepRunning() && streamRead != -1) {

				streamRead = stream.read();
				stream = _sock.getInputStream();
			}
			if (streamRead == -1) {
				cleanUp();
			}
		} catch (Throwable e) {
			cleanUp();
		}
	}

	public void cleanUp() {
		try {
			EventManager.unsubscribe(_event.getClassName(), _rSubscriber
					.getID());
			_sock.close();
			_rSubscriber.unBlockFromWait();
		} catch (Exception e) {
		}
	}

}
