/*
 * Holds a store's master password together with its last-change time and its expiry interval in
 * days, all kept in one properties file. The constructor reads that file, or, when none exists,
 * writes a new one with the default password and the given interval. update and
 * setExpirationInterval change a field and then rewrite the whole file at once.
 */
package com.talrero.sc.security.passman.masterpw;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManagerException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

/**
 * The master password of a password store, kept in its own file (readable by the owner only)
 * with the time it was last changed and its expiration interval in days. A store that has no
 * master password yet starts with the default one.
 */
public class MasterPassword {

    public static final String DEFAULT = "manage";

    private final File file;
    private String password;
    private long lastChanged;
    private int interval;

    public MasterPassword(File file, int defaultInterval) throws PasswordManagerException {
        this.file = file;
        if (!file.exists()) {
            password = DEFAULT;
            lastChanged = System.currentTimeMillis();
            interval = defaultInterval;
            save();
            return;
        }
        Properties p = new Properties();
        try {
            InputStream is = new FileInputStream(file);
            try {
                p.load(is);
            } finally {
                is.close();
            }
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot read the master password file " + file, e);
        }
        // In an existing file, missing entries fall back to the default password, a last change of
        // 0 and an interval of 0. A non-numeric value throws NumberFormatException.
        password = p.getProperty("password", DEFAULT);
        lastChanged = Long.parseLong(p.getProperty("lastChanged", "0"));
        interval = Integer.parseInt(p.getProperty("expirationInterval", "0"));
    }

    private void save() throws PasswordManagerException {
        Properties p = new Properties();
        p.setProperty("password", password);
        p.setProperty("lastChanged", Long.toString(lastChanged));
        p.setProperty("expirationInterval", Integer.toString(interval));
        try {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream os = new FileOutputStream(file);
            try {
                p.store(os, "master password");
            } finally {
                os.close();
            }
            // Clears read and write rights for all users, then grants them back to the owner only.
            // These calls report failure by returning false rather than throwing, so save does not
            // fail on them.
            file.setReadable(false, false);
            file.setReadable(true, true);
            file.setWritable(false, false);
            file.setWritable(true, true);
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot write the master password file " + file, e);
        }
    }

    public WmSecureString retrieve() {
        return new WmSecureString(password);
    }

    public void update(WmSecureString newPassword) throws PasswordManagerException {
        password = new String(newPassword.getChars());
        // Each update restarts the expiry period from the current time.
        lastChanged = System.currentTimeMillis();
        save();
    }

    public Date getLastChanged() {
        return new Date(lastChanged);
    }

    public int getExpirationInterval() {
        return interval;
    }

    public void setExpirationInterval(int days) throws PasswordManagerException {
        // A negative number of days is stored as 0, which the store treats as never expiring.
        interval = Math.max(days, 0);
        save();
    }
}
