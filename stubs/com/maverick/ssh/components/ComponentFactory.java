// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh.components;

import java.util.ArrayList;
import java.util.List;

/** An ordered list of algorithm names that a connection may negotiate. */
public class ComponentFactory {

    private final List<String> names = new ArrayList<>();

    public ComponentFactory(String commaList) {
        for (String n : commaList.split("\\s*,\\s*")) {
            if (!n.isEmpty()) {
                names.add(n);
            }
        }
    }

    public boolean contains(String name) {
        return names.contains(name);
    }

    public void remove(String name) {
        names.remove(name);
    }

    /** Moves the algorithm to the position; an unknown name is an error. */
    public void setPreferredPosition(String name, int position) throws com.maverick.ssh.SshException {
        if (!names.remove(name)) {
            throw new com.maverick.ssh.SshException(name + " is not a supported algorithm");
        }
        names.add(Math.min(Math.max(position, 0), names.size()), name);
    }

    public String list() {
        return String.join(",", names);
    }
}
