// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.events;

import java.util.LinkedHashMap;
import java.util.Map;

/** An event of the SSH library: an id (J2SSHEventCodes) and named attributes. */
public class Event {

    private final int id;
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public Event(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public Event addAttribute(String name, Object value) {
        attributes.put(name, value);
        return this;
    }

    /** The attributes as text, one "name=value" a line. */
    public String getAllAttributes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            sb.append(System.lineSeparator()).append(e.getKey()).append('=').append(e.getValue());
        }
        return sb.toString();
    }
}
