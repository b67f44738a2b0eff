package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.net.email.EMailTLSType;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.security.WmSecureString;

import java.util.Properties;

import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;

/**
 * The e-mail listener of a package (key ListenerKeyGenerator.getEmailPortKey): while enabled and
 * started it looks into the mailbox of "user" on the POP3 or IMAP ("type") server "host" at
 * "server_port" (the protocol's own port when empty) every ten seconds. Each message's content
 * reaches the global service "gservice" (else the default service "dservice"), run as "runuser",
 * as the input stream "contentStream" (as the default content handler hands a body on); the
 * message is deleted then. "tlsSettings" Implicit connects over TLS, Explicit starts TLS on the
 * plain port. The password is kept under the handle "handle" (the dynamic variables' one), else
 * under ListenerManager.keyToHandle(key); a "password" in the properties is stored there.
 */
public class EmailListener extends PollingListener {

    private static final int FAC = 68;
    private static final long POLL_INTERVAL = 10000L;

    public EmailListener(Values saved) throws ServerListenerException {
        super(saved);
        String port = props.getString("server_port");
        int serverPort = port == null || port.trim().length() == 0 ? -1 : Integer.parseInt(port.trim());
        props.put("key", ListenerKeyGenerator.getEmailPortKey(props.getString("type"), props.getString("user"),
                props.getString("host"), serverPort, getTLSType()));
        props.put("factoryKey", EmailListenerFactory.KEY);
        props.put("protocol", EmailListenerFactory.KEY);
        String password = props.getString("password");
        if (password != null) {
            props.remove("password");
            props.remove("passwordChanged");
            try {
                OutboundPasswordManager.storePassword(getPasswordHandle(), new WmSecureString(password));
            } catch (PasswordManagerException e) {
                throw new ServerListenerException(e);
            }
        }
    }

    private EMailTLSType getTLSType() {
        String tls = props.getString("tlsSettings");
        return EMailTLSType.Implicit.toString().equalsIgnoreCase(tls) ? EMailTLSType.Implicit
                : EMailTLSType.Explicit.toString().equalsIgnoreCase(tls) ? EMailTLSType.Explicit : EMailTLSType.None;
    }

    private String getPasswordHandle() {
        String handle = props.getString("handle");
        return handle != null && handle.length() > 0 ? handle : ListenerManager.keyToHandle(getKey());
    }

    public String getDescription() {
        String d = props.getString("description");
        return d != null ? d : "E-mail listener for " + props.getString("user") + "@" + props.getString("host");
    }

    protected long getInterval() {
        return POLL_INTERVAL;
    }

    // ------------------------------------------------------------------ polling

    public synchronized void startListening() throws ServerListenerException {
        if (!isListening()) {
            JournalLogger.logInfo(3, FAC);
        }
        super.startListening();
    }

    /** Takes the messages out of the mailbox: each one is handed to the service, then deleted. */
    protected void poll() {
        String user = props.getString("user");
        String host = props.getString("host");
        String protocol = "imap".equalsIgnoreCase(props.getString("type")) ? "imap" : "pop3";
        Properties mailProps = new Properties();
        if (getTLSType() == EMailTLSType.Implicit) {
            protocol = protocol + "s";
        } else if (getTLSType() == EMailTLSType.Explicit) {
            mailProps.put("mail." + protocol + ".starttls.enable", "true");
            mailProps.put("mail." + protocol + ".starttls.required", "true");
        }
        Store store;
        try {
            String port = props.getString("server_port");
            WmSecureString password = OutboundPasswordManager.retrievePassword(getPasswordHandle());
            store = javax.mail.Session.getInstance(mailProps).getStore(protocol);
            store.connect(host, port == null || port.trim().length() == 0 ? -1 : Integer.parseInt(port.trim()), user,
                    password == null ? null : password.toString());
        } catch (Exception e) {
            JournalLogger.logError(2, FAC, user, host);
            return;
        }
        int processed = 0;
        try {
            Folder inbox = store.getFolder("INBOX");
            inbox.open(Folder.READ_WRITE);
            try {
                for (Message m : inbox.getMessages()) {
                    if (isListening() && process(m)) {
                        m.setFlag(Flags.Flag.DELETED, true);
                        processed++;
                    }
                }
            } finally {
                inbox.close(true);
            }
        } catch (MessagingException e) {
            JournalLogger.logError(5, FAC, e.getMessage());
        } finally {
            try {
                store.close();
            } catch (MessagingException e) {
                // the messages are taken already
            }
        }
        if (processed > 0) {
            JournalLogger.logInfo(4, FAC, processed);
        }
    }

    /** Invokes the listener's service on the message's content as runuser; false when it could not be invoked. */
    private boolean process(Message m) {
        String svc = props.getString("gservice");
        if (svc == null || svc.trim().length() == 0) {
            svc = props.getString("dservice");
        }
        if (svc == null || svc.trim().length() == 0) {
            JournalLogger.logError(13, FAC, "no global or default service");
            return false;
        }
        try {
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            IDataUtil.put(c, DefaultCoder.KEY_INPUTSTREAM, m.getInputStream());
            c.destroy();
            if (!invoke(svc.trim(), props.getString("runuser"), in)) {
                JournalLogger.logError(9, FAC, props.getString("runuser"), svc);
                return false;
            }
        } catch (Exception e) {
            JournalLogger.logError(13, FAC, e.getMessage());
        }
        return true;
    }
}
