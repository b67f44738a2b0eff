package com.wm.app.b2b.server;

import com.wm.security.PasswordUtil;
import com.wm.security.Util;
import com.wm.util.Base64;
import com.wm.util.EncUtil;
import com.wm.util.SecurityUtil;
import com.wm.util.Values;
import com.wm.util.text.Strings;
import com.wm.util.xform.DateTimeDT;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A user is a principal who can login to Integration Server and
 * take actions that require authentication or authorization.
 * A user is a member of zero or more groups.
 */
public class User extends UGClass {

    /**
     * The character used to separate a domain name and
     * a user name.
     */
    public static final char DOMAIN_SEPARATOR = '\\';
    /**
     * Fields added on top of UGClass; the fields passed through getValue and setValue are exposed
     * under the keys listed in getValueKeys.
     */
    boolean allowDigestAuth = false;
    Map<String, Object> properties = new HashMap<String, Object>(1);
    String email = null;
    String sourceName = null;
    String passwordUpdatedOn = null;
    PasswordHistory passwordHistory;


    /**
     * Create a new, empty user.
     */
    public User() {
        passwordHistory = new PasswordHistory();
        Date currentDate = new Date();
        // A new user starts with the creation time as its password update time, formatted in the
        // caller's locale.
        this.passwordUpdatedOn = DateTimeDT.convertDate(currentDate, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
    }

    /**
     * Create a new user with the given name.
     * @param   name        New user name.
     */
    public User(String name) {
        super(name);
        passwordHistory = new PasswordHistory();
        Date currentDate = new Date();
        this.passwordUpdatedOn = DateTimeDT.convertDate(currentDate, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
    }

    public boolean isAllowDigestAuth() {
        return allowDigestAuth;
    }

    public void setAllowDigestAuth(boolean allowDigestAuth) {
        this.allowDigestAuth = allowDigestAuth;
    }

    public String getPasswordUpdatedOn() {
        return this.passwordUpdatedOn;
    }

    public void setPasswordUpdatedOn() {
        Date currentDate = new Date();
        this.passwordUpdatedOn = DateTimeDT.convertDate(currentDate, "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
    }

    public String getEmail() {
        return this.email;
    }

    /**
     * Set email for a user
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public Object getValue(String vn) {
        if (vn.equals("allowDigestAuth")) {
            return String.valueOf(isAllowDigestAuth());
        }
        if (vn.equals("passwordHistory")) {
            return passwordHistory.getHistoryValues();
        }
        if (vn.equals("passwordUpdatedOn")) {
            return passwordUpdatedOn;
        }
        return super.getValue(vn);
    }

    public void setValue(String vn, Object value) {
        if (vn.equals("allowDigestAuth")) {
            // Only the exact strings "true" and "false" change the flag; any other value leaves it
            // as it is, and a null value throws.
            if (value.toString().equals("true")) {
                allowDigestAuth = true;
            } else if (value.toString().equals("false")) {
                allowDigestAuth = false;
            }
        } else if (vn.equals("passwordHistory")) {
            passwordHistory.setHistoryValues((Values[]) value);
        } else if (vn.equals("passwordUpdatedOn")) {
            this.passwordUpdatedOn = (String) value;
            // A null value is replaced with the current time, so passwordUpdatedOn does not stay
            // null after this call.
            if(value == null) {
                this.passwordUpdatedOn =  DateTimeDT.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss z", null, InvokeState.getCurrentLocale());
            }
        } else {
            super.setValue(vn, value);
        }
    }
    /**
     * Key order: the UGClass keys first, then the three User keys.
     */
    public String[] getValueKeys() {
        String[] tmp = super.getValueKeys();
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < tmp.length; i++) {
            list.add(tmp[i]);
        }
        list.add("allowDigestAuth");
        list.add("passwordUpdatedOn");
        list.add("passwordHistory");
        return list.toArray(new String[0]);
    }
    

    /**
     * Add a group to this user.
     * @param   group   The group to add.
     */
    public Group add(Group group) {
        return (Group) super.add(group);
    }


    /**
     * Does this user have the administrator privilege?
     */
    public boolean isAdministrator() {
        return UserManager.getAdminGroup().hasMember(this);
    }

    /**
     * Does this user have replicator privileges?
     */
    public boolean isReplicator() {
        return UserManager.getReplicatorGroup().hasMember(this);
    }

    /**
     * @return the user name, prefixed with "local/" for local users without a domain
     */
    public String getSourceName() {
        if (sourceName == null) {
            // The result is cached on first call, so a later rename or change of source is not
            // reflected.
            if (source == 1 && name.indexOf('\\') == -1)
                sourceName = "local/" + name;
            else
                sourceName = name;
        }
        return sourceName;
    }

    public Object getProperty(String key) {
        return properties.get(key);
    }

    public void setProperty(String key, Object value) {
        properties.put(key, value);
    }

    /**
     * Returns a PasswordHistory object of a user
     */
    public PasswordHistory getPasswordHistory() {
        return passwordHistory;

    }


    /**
     * Appends value and timestamp as a PasswordEntry to a PasswordHistory
     */
    public void addPasswordInHistory(PasswordEntry passwordEntry) {
        passwordHistory.addPassword(passwordEntry);
    }

    /**
     * Utility Method to check if new password is same as current or old passwords before changing it. 
     * 
     * @param newPassword
     * @return True if new password matches current password or any password in password history
     */
    public boolean isPasswordInHistory(String newPassword) {
        boolean isSamePassword = false;

        // get PasswordHistory and validate new password against the successful entries in history
        List<PasswordEntry> passwordhistory = passwordHistory.getListHistory();
        // With an empty history the method returns false without checking the current password
        // either.
        if (passwordhistory == null || passwordhistory.size() == 0)
            return false;

        // Plain-text comparison is done only when hashing is off; it then continues to the hash
        // checks below.
        if(! UserManager.useHash) {
            if (! Strings.isEmpty(pass))
                isSamePassword = pass.equals(newPassword);
            if(isSamePassword) return isSamePassword;

            // Match the given password against all successful entries from historyList
            for (PasswordEntry passwordEntry : passwordhistory) {
                isSamePassword = passwordEntry.getValue().equals(newPassword);
                if(isSamePassword) return isSamePassword;
            }

        }

        String computedEntry = null;
        // The hash input is the user name followed by the password, so the same password hashes
        // differently for different users.
        String NUL_STR = name + newPassword;
        // Supported password formats are checked through PasswordUtil and return here; the legacy
        // HASH prefix is handled below.
        if (PasswordUtil.isPasswordSupported(pass)) {
            try {
                String fipsProvider = SecurityUtil.isInFipsMode()
                        ? SecurityUtil.getFipsProvider()
                        : null;
                isSamePassword = PasswordUtil.checkPassword(NUL_STR, pass, EncUtil.getNetEncoding(), fipsProvider); 
                // did the current pass match the newPassword the user is trying to set ...
                if(isSamePassword) return isSamePassword;
                
                for (PasswordEntry pe : passwordhistory) {
                    isSamePassword = PasswordUtil.checkPassword(NUL_STR, pe.getValue(), EncUtil.getNetEncoding(), fipsProvider);
                    if(isSamePassword)
                        return isSamePassword;
                }
            } catch(Exception ex) {
                // If checking fails, the result is false, so the new password is treated as not
                // reused.
                isSamePassword = false;
                if (Server.isRunning())
                    Server.logError(ex);
                System.err.println("FATAL ERROR: Unable to check password");
                Server.logError(ex);
            }
            return isSamePassword;
        }

        // pass must be non-null here.
        if (pass.startsWith(Credential.HASH)) {
            try {
                byte[] rawText = EncUtil.getNetBytes(NUL_STR);
                computedEntry = Credential.HASH + new String(Base64.encode(Util.getDigest(rawText)));
            } catch(Exception ex) {
                System.err.println("FATAL ERROR: Unable to check password");
                Server.logError(ex);
            } 
            // If hashing failed, computedEntry stays null and nothing matches.
            isSamePassword = pass.equals(computedEntry);
            if (isSamePassword) {
                return isSamePassword;
            }

            for (PasswordEntry pe : passwordhistory) {
                isSamePassword = pe.getValue().equals(computedEntry);
                if(isSamePassword) {
                    return isSamePassword;
                }
            }
        }
        return isSamePassword;
    }



}
