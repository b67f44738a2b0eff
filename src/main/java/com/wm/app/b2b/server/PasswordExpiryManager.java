/*
 * Decides whether a user's password has expired by comparing the user's stored last-change time
 * with the configured interval, through the one shared instance that getInstance returns. Each
 * call reads the interval and the user record afresh, so a change to either applies on the next
 * check.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Whether a local user's password has expired: when watt.server.password.expiryInterval (days,
 * 0 for never) have passed since the password was last changed.
 */
public class PasswordExpiryManager {

    private static final PasswordExpiryManager instance = new PasswordExpiryManager();

    private PasswordExpiryManager() {
    }

    public static PasswordExpiryManager getInstance() {
        return instance;
    }

    public boolean isPasswordExpiredForUser(String userName) {
        int days = Config.getIntProperty(0, "watt.server.password.expiryInterval");
        if (days <= 0 || userName == null) {
            return false;
        }
        User u = UserManager.getUser(userName);
        String changed = u == null ? null : u.getPasswordUpdatedOn();
        if (changed == null) {
            return false;
        }
        try {
            // The stored text must match yyyy-MM-dd HH:mm:ss followed by a zone, parsed with
            // English names whatever the server's default locale is.
            Date d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.ENGLISH).parse(changed);
            // days is widened to long before multiplying: 30 days gives 2592000000 ms, which would
            // overflow an int; an age exactly equal to the interval is not yet expired.
            return System.currentTimeMillis() - d.getTime() > days * 86400000L;
        } catch (ParseException e) {
            return false;
        }
    }
}
