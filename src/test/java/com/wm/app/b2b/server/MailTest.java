package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.util.security.WmSecureString;
import java.nio.file.Files;
import java.nio.file.Path;
import javax.mail.internet.MimeMessage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A failing service mails its error to watt.server.serviceMail through an SMTP server that takes the user's password. */
class MailTest {

    @TempDir
    Path home;

    @Test
    void failingServiceMailsItsErrorWithTheSmtpUsersPassword() throws Exception {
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
        } finally {
            BehindLicence.stop();
            smtp.stop();
        }
    }
}
