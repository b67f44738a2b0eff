package com.wm.net.email;

import java.util.Properties;

import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;

/**
 * Sends one mail through an SMTP server, optionally with TLS (EMailTLSType names) and
 * authentication ("Basic" user and password, or "Bearer" with an OAuth access token).
 */
public class SmtpClient {

    private final String host;
    private final String port;
    private final int timeout;
    private final String authType;
    private final String user;
    private final String password;
    private final String accessToken;
    private final String tls;
    private final String localHost;
    private final String trustStore;
    private String charset = "UTF-8";
    private String from;
    private String[] to;
    private String subject;
    private String content = "";
    private String contentType = "text/plain";

    public SmtpClient(String host, String port, int timeout) {
        this(host, port, null, timeout, null, null, null, null, null, "None", null);
    }

    /**
     * localHost names this host in the greeting (null: the JVM's name). TLS connections are
     * checked with the certificates of the server's truststore alias, else with the JVM's trust
     * settings; a client key alias is not used by this client.
     */
    public SmtpClient(String host, String port, String localHost, int timeout, String authType, String user,
            String password, String accessToken, String clientKeyAlias, String tls, String trustStore) {
        this.host = host;
        this.port = port;
        this.timeout = timeout;
        this.authType = authType;
        this.user = user;
        this.password = password;
        this.accessToken = accessToken;
        this.tls = tls == null ? "None" : tls;
        this.localHost = localHost;
        this.trustStore = trustStore;
    }

    public void setCharset(String charset) {
        if (charset != null && charset.trim().length() > 0) {
            this.charset = charset.trim();
        }
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String[] to) {
        this.to = to;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    /** The body, its content type and charset (the third argument, a file name, is not used for a text body). */
    public void setContent(String content, String contentType, String fileName, String charset) {
        this.content = content == null ? "" : content;
        if (contentType != null) {
            this.contentType = contentType;
        }
        setCharset(charset);
    }

    public void send() throws MessagingException {
        boolean implicit = tls.equalsIgnoreCase(EMailTLSType.Implicit.name());
        String proto = implicit ? "smtps" : "smtp";
        Properties p = new Properties();
        p.setProperty("mail." + proto + ".host", host);
        if (port != null && port.length() > 0) {
            p.setProperty("mail." + proto + ".port", port);
        }
        if (timeout > 0) {
            p.setProperty("mail." + proto + ".timeout", Integer.toString(timeout));
            p.setProperty("mail." + proto + ".connectiontimeout", Integer.toString(timeout));
        }
        if (localHost != null) {
            p.setProperty("mail." + proto + ".localhost", localHost);
        }
        if (tls.equalsIgnoreCase(EMailTLSType.Explicit.name())) {
            p.setProperty("mail.smtp.starttls.enable", "true");
            p.setProperty("mail.smtp.starttls.required", "true");
        }
        if (!tls.equalsIgnoreCase("None")) {
            p.setProperty("mail." + proto + ".ssl.checkserveridentity", "true");
        }
        if (trustStore != null && trustStore.trim().length() > 0 && !tls.equalsIgnoreCase("None")) {
            try {
                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(null, ISKeyStoreAccessorUtil.getTrustManagers(trustStore.trim()), null);
                p.put("mail." + proto + ".ssl.socketFactory", ctx.getSocketFactory());
            } catch (Exception e) {
                throw new MessagingException("Truststore " + trustStore + ": " + e.getMessage(), e);
            }
        }
        boolean bearer = "Bearer".equalsIgnoreCase(authType) && accessToken != null;
        boolean auth = bearer || (user != null && user.length() > 0);
        p.setProperty("mail." + proto + ".auth", Boolean.toString(auth));
        if (bearer) {
            p.setProperty("mail." + proto + ".auth.mechanisms", "XOAUTH2");
        }
        Session session = Session.getInstance(p);
        MimeMessage m = new MimeMessage(session);
        if (from != null) {
            m.setFrom(new InternetAddress(from));
        }
        for (String t : to == null ? new String[0] : to) {
            for (InternetAddress a : InternetAddress.parse(t)) {
                m.addRecipient(Message.RecipientType.TO, a);
            }
        }
        m.setSubject(subject, charset);
        m.setText(content, charset, contentType.startsWith("text/") ? contentType.substring(5) : "plain");
        Transport tr = session.getTransport(proto);
        try {
            if (auth) {
                tr.connect(host, port == null || port.length() == 0 ? -1 : Integer.parseInt(port), user, bearer ? accessToken : password);
            } else {
                tr.connect();
            }
            tr.sendMessage(m, m.getAllRecipients());
        } finally {
            tr.close();
        }
    }
}
