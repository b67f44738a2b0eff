package com.wm.app.b2b.server.emailNotification;

/**
 * Settings of the e-mail notifications that the server sends through SMTP.
 */
public final class EmailNotificationConstants {

    private EmailNotificationConstants() {
    }

    /**
     * Default seconds between two refreshes of the SMTP OAuth access token
     * (watt.server.smtp.oauth.token.refreshInterval): 50 minutes, inside the usual one-hour life of
     * an access token.
     */
    public static final Integer CRON_JOB_INTERVAL = Integer.valueOf(3000);
}
