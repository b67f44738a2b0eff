// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.events;

import java.util.HashMap;
import java.util.Map;

/** The ids of the events of the library and their names. */
public final class J2SSHEventCodes {

    public static final int EVENT_CONNECTED = 0;
    public static final int EVENT_DISCONNECTED = 1;
    public static final int EVENT_AUTHENTICATION_COMPLETE = 2;
    public static final int EVENT_CONNECTION_FAILED = 3;

    public static final Map<Integer, String> messageCodes = new HashMap<>();

    static {
        messageCodes.put(EVENT_CONNECTED, "Connected");
        messageCodes.put(EVENT_DISCONNECTED, "Disconnected");
        messageCodes.put(EVENT_AUTHENTICATION_COMPLETE, "Authentication complete");
        messageCodes.put(EVENT_CONNECTION_FAILED, "Connection failed");
    }

    private J2SSHEventCodes() {
    }
}
