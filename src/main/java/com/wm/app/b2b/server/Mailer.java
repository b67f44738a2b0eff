/*
 * Holds the settings for one plain-text mail and sends it through SmtpClient when run, so it can
 * be handed to a separate thread. Constructors only store values; run calls sendMail, which passes
 * every field to mailto. The single-address mailto wraps the address in a one-element array for
 * the array version. That version reads the configured charset, builds a client with
 * makeSmtpClient and sends, retrying once with utf-8 if the first attempt fails and the charset
 * was not already utf-8; failures are logged through JournalLogger rather than thrown.
 */
package com.wm.app.b2b.server;

import com.wm.net.email.SmtpClient;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

/**
 * Sends a plain-text mail through an SMTP server. Implemented as a
 * <code>Runnable</code> so the mail can be sent on a separate thread.
 */
public class Mailer implements Runnable {

    /**
     * The fields are set only by the constructors, and sendMail passes all of them to mailto, so
     * any field a constructor leaves unset reaches mailto as null.
     */
    String smtp;
    String to;
    String from;
    String subject;
    String msg;
    String tlsSettings;
    String trustStore;
    String userName;
    String authenticationType;
    String accessToken;
    String password;
    String port = null;
    
 // Messaging error codes
    public static final int MAILER0001 = 1;    
    public static final int MAILER0002 = 2;    
    public static final int MAILER0003 = 3;
    

    /**
     * Delegates with a null port; like the ten-argument constructor, it leaves authenticationType
     * and accessToken null.
     */
    public Mailer(String smtp, String to, String from, String subject, String msg, String userName, String password, String tlsSettings, String trustStore ) {
        this(smtp, null, to, from, subject, msg, userName, password, tlsSettings, trustStore);
    }

    public Mailer(String smtp, String port, String to, String from, String subject, String msg, String userName, String password, String tlsSettings, String trustStore ) {
        this.smtp = smtp;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.msg = msg;
        this.port = port;
        this.tlsSettings = tlsSettings;
        this.trustStore = trustStore;
        this.userName = userName;
        this.password = password;

    }

    /**
     * The only constructor that sets authenticationType and accessToken; an authenticationType of
     * "OAuth" is later turned into "Bearer" by makeSmtpClient.
     */
    public Mailer(String smtp, String port, String to, String from, String subject, String msg, String authenticationType, String userName, String password, String accessToken, String tlsSettings, String trustStore ) {
        this.smtp = smtp;
        this.to = to;
        this.from = from;
        this.subject = subject;
        this.msg = msg;
        this.port = port;
        this.tlsSettings = tlsSettings;
        this.trustStore = trustStore;
        this.userName = userName;
        this.password = password;
        this.authenticationType = authenticationType;
        this.accessToken = accessToken;

    }

    @Override
    public void run() {
        sendMail();
    }

    protected void sendMail() {
        // Any exception from mailto is caught here, so run ends without propagating it to the
        // thread.
        try {
            mailto(smtp, port, to, from, subject, msg, authenticationType, userName, password, accessToken, tlsSettings, trustStore);
        } catch ( Exception ex ) {
        }
    }

    /**
     * Sends to the supplied list instead of the to field; every other setting still comes from the
     * fields.
     */
    protected void sendMail(String[] toList) {
        try {
            mailto(smtp, port, toList, from, subject, msg, authenticationType, userName, password, accessToken, tlsSettings, trustStore);
        } catch ( Exception ex ) {
        }
    }
    void mailto(String smtp, String port, String to, String from, String subject, String msg, String authenticationType, String userName, String password, String accessToken, String tlsSettings, String trustStore ) {
        String tolist[] = {to};
        mailto( smtp, port, tolist, from, subject, msg, authenticationType, userName, password, accessToken, tlsSettings, trustStore );
    }

    private final SmtpClient makeSmtpClient( String smtp, String port, String from, String[] to, String subject,
        String msg, String charset, String authenticationType, String userName, String password, String accessToken, String tlsSettings, String trustStore ) throws Exception {
        // The timeout stays -1 when the mail.smtp.timeout system property is set, and becomes
        // 15000 only when that property is absent.
        int timeout = -1;
        String smtpClientAuthType = authenticationType;

        // The match ignores case, so "oauth" also becomes "Bearer"; any other value is passed
        // through unchanged.
        if("OAuth".equalsIgnoreCase(smtpClientAuthType)) {
            smtpClientAuthType = "Bearer"; // the SMTP client expects "Bearer" for OAuth authentication
        }
        if(System.getProperty("mail.smtp.timeout")==null) {
            timeout = 15000;
        }

        SmtpClient smtpClient = null;
        // A non-empty value other than "none" builds a client with the TLS settings and
        // truststore; "none" in any case is normalised to "None" with a null truststore; a null or
        // empty value uses the three-argument constructor, which receives no credentials.
        if(tlsSettings != null && !tlsSettings.isEmpty() && !tlsSettings.equalsIgnoreCase("none")) {
            smtpClient = new SmtpClient( smtp, port, null, timeout, smtpClientAuthType, userName, password, accessToken, null, tlsSettings, trustStore);
        } else if(tlsSettings != null && !tlsSettings.isEmpty() && tlsSettings.equalsIgnoreCase("none")) {
            smtpClient = new SmtpClient( smtp, port, null, timeout, smtpClientAuthType, userName, password, accessToken, null, "None", null);
        }
        else {
            smtpClient = new SmtpClient(smtp,port,timeout);
	}
        // The charset may be null when the watt.server.email.charset property is unset; the same
        // value is used for the text/plain content.
        smtpClient.setCharset(charset);
        smtpClient.setFrom(from);
        smtpClient.setTo(to);
        smtpClient.setSubject(subject);
        smtpClient.setContent(msg, "text/plain", null, charset);
        return smtpClient;
    }
    void mailto(String smtp, String port, String[] to, String from, String subject, String msg, String authenticationType, String userName, String password, String accessToken, String tlsSettings, String trustStore ) {
        // The property is read on every call, so a changed charset applies to the next mail.
        String charset = Config.getProperty("watt.server.email.charset");

        // Without an SMTP host nothing is built; a debug entry is logged and the method returns.
        if(smtp == null) {
            JournalLogger.logDebugPlus(3, 1, 56);
            return;
        }
        // A null or empty recipient array logs an error and opens no connection.
        if (to != null && to.length != 0) {
            try {
                SmtpClient smtpClient = makeSmtpClient( smtp, port, from, to, subject, msg, charset, authenticationType, userName, password, accessToken, tlsSettings, trustStore );
                smtpClient.send();
            } catch ( Exception ex) {
                // For example, if sending with "ISO-8859-1" fails, one retry uses "utf-8" and, on
                // success, logs both charset names. A null charset also takes this branch, because
                // the comparison with "utf-8" is false.
                if( "utf-8".equalsIgnoreCase( charset ) == false ) {
                    // Even if charset setting is set to a wrong value, use "utf-8" as charset for messages as the last resort to try to send this message.
                    try {
                        SmtpClient smtpClient = makeSmtpClient( smtp, port, from, to, subject, msg, "utf-8", authenticationType, userName, password, accessToken, tlsSettings, trustStore );
                        smtpClient.send();
                        JournalLogger.logDebugPlus(1, 2, 77, charset, "utf-8");
                    } catch ( Exception ex2) {
                        // If the retry also fails, only the retry's message is logged and the
                        // first exception is dropped.
                        JournalLogger.log(3, 56, ex2.getMessage());
                    }
                } else {
                    JournalLogger.log(3, 56, ex.getMessage());
                }
            }
        } else {
        	JournalLogger.logError(2, 56);
        }
    }
}
