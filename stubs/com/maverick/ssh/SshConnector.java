// Stand-in for the commercial Java SSH library (com.maverick / com.sshtools), which no public
// registry serves. Key files are parsed for real; it opens no SSH connection (SshConnector.connect
// refuses), so the server's v2 SFTP client reports that the library is missing and v1 (JSch) serves.
package com.maverick.ssh;

import com.maverick.ssh2.Ssh2Context;

/** Makes SSH connections over a transport with the settings of a context. */
public class SshConnector {

    private final Ssh2Context ssh2Context = new Ssh2Context();

    private SshConnector() {
    }

    public static SshConnector createInstance() {
        return new SshConnector();
    }

    /** The context of the protocol version; only version 2 exists. */
    public SshContext getContext(int version) throws SshException {
        if (version != 2) {
            throw new SshException("SSH protocol version " + version + " is not supported");
        }
        return ssh2Context;
    }

    /** The stand-in has no SSH protocol engine: it closes the transport and refuses. */
    public SshClient connect(SshTransport transport, String username, SshContext context) throws SshException {
        try {
            transport.close();
        } catch (java.io.IOException ignore) {
        }
        com.maverick.events.EventServiceImplementation.getInstance().fireEvent(
                new com.maverick.events.Event(com.maverick.events.J2SSHEventCodes.EVENT_CONNECTION_FAILED)
                        .addAttribute("username", username));
        throw new SshException("The SSH library of the v2 SFTP client is not installed; use the v1 client");
    }
}
