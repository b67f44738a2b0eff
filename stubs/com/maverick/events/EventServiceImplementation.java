// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.events;

import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the events of the library to the registered listeners. */
public class EventServiceImplementation {

    private static final EventServiceImplementation INSTANCE = new EventServiceImplementation();

    private final CopyOnWriteArrayList<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static EventServiceImplementation getInstance() {
        return INSTANCE;
    }

    public void addListener(EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void fireEvent(Event evt) {
        for (EventListener l : listeners) {
            l.processEvent(evt);
        }
    }
}
