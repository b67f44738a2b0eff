package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.DummySSLServerSocketFactory;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.Config;
import com.wm.util.security.WmSecureString;
import java.io.OutputStream;
import java.security.KeyStore;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A failing service mails its error to watt.server.serviceMail through an SMTP server that takes the user's password;
 * a mail over TLS trusts the certificates of the truststore alias that watt.server.smtpTrustStoreAlias names.
 */
class MailTest {

    @TempDir
    Path home;

    @Test
    void failingServiceMailsItsErrorAndMailOverTlsTrustsTheTruststoreAlias() throws Exception {
        int smtpPort = BehindLicence.freePort();
        GreenMail smtp = new GreenMail(new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        smtp.setUser("mailer@localhost", "mailer", "secret");
        smtp.start();
        try {
            BehindLicence.copyExampleHome(home);
            Files.createDirectories(home.resolve("config"));
            Files.writeString(home.resolve("config/server.cnf"), "watt.server.smtpServer=127.0.0.1\nwatt.server.smtpServerPort=" + smtpPort
                    + "\nwatt.server.smtp.userName=mailer\nwatt.server.serviceMail=ops@localhost\n");
            int port = BehindLicence.start(home);
            OutboundPasswordManager.storePassword(Server.SMTP_PASSWORD_HANDLE, new WmSecureString("secret"));
            BehindLicence.Response r = BehindLicence.request(port, BehindLicence.adminSession(), "GET",
                    "/invoke/sample.math/addInts?num1=x&num2=1", null, null);
            assertEquals(500, r.code(), r.toString());
            assertTrue(smtp.waitForIncomingEmail(20_000, 1), BehindLicence.log(home));
            MimeMessage m = smtp.getReceivedMessages()[0];
            assertEquals("ops@localhost", m.getAllRecipients()[0].toString());
            assertTrue(m.getSubject().startsWith("ServerError:"), m.getSubject());
            assertTrue(String.valueOf(m.getContent()).contains("sample.math:addInts"), String.valueOf(m.getContent()));

            // the TLS server's certificate is issued for the host the mail is sent to
            Path serverKeys = home.resolve("mailserver.p12");
            BehindLicence.keytool("-genkeypair", "-alias", "mail", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", serverKeys.toString(),
                    "-storepass", "changeit");
            System.setProperty(DummySSLServerSocketFactory.GREENMAIL_KEYSTORE_FILE_PROPERTY, serverKeys.toString());
            int tlsPort = BehindLicence.freePort();
            GreenMail smtps = new GreenMail(new ServerSetup(tlsPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
            smtps.setUser("mailer@localhost", "mailer", "secret");
            smtps.start();
            try {
                KeyStore server = ((DummySSLServerSocketFactory) DummySSLServerSocketFactory.getDefault()).getKeyStore();
                KeyStore trust = KeyStore.getInstance("JKS");
                trust.load(null, null);
                trust.setCertificateEntry("mail", server.getCertificate(server.aliases().nextElement()));
                Path file = home.resolve("config/mailtrust.jks");
                try (OutputStream out = Files.newOutputStream(file)) {
                    trust.store(out, "changeit".toCharArray());
                }
                IData ts = IDataFactory.create(new Object[][] {{"keyStoreName", "mailTrust"}, {"keyStoreType", "JKS"},
                        {"keyStoreLocation", file.toString()}, {"keyStorePassword", "changeit"}});
                ISKeyStoreManager.getInstance().createTrustStore(ts);
                Config.setProperty("watt.server.smtpServerPort", Integer.toString(tlsPort));
                Config.setProperty("watt.server.smtpTransportSecurity", "Implicit");
                Config.setProperty("watt.server.smtpTrustStoreAlias", "mailTrust");
                Server.sendMail("ops@localhost", "over TLS", "b");
                assertTrue(smtps.waitForIncomingEmail(20_000, 1), BehindLicence.log(home));
                assertEquals("over TLS", smtps.getReceivedMessages()[0].getSubject());
            } finally {
                smtps.stop();
            }
        } finally {
            BehindLicence.stop();
            smtp.stop();
        }
    }
}
