package com.talrero.sc.security.passman.impl;

import com.talrero.sc.WmSecureString;
import com.talrero.sc.security.passman.PasswordManagerException;
import com.talrero.sc.security.passman.masterpw.MasterPassword;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A store of outbound passwords by handle, each encrypted with AES-GCM under a key derived
 * (PBKDF2) from the store's master password. A check value tells whether the master password
 * still opens the store (sanityCheck).
 */
public class PassMan implements com.talrero.sc.security.passman.PasswordManager {

    public static final int MPW_STATE_ACTIVE = 0;
    public static final int MPW_STATE_EXPIRED = 1;
    public static final int MPW_STATE_EXPIRING_SOON = 2;
    public static final int MPW_STATE_INVALID = 3;

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final String CHECK = "password store check";
    private static final String HANDLE = "handle.";
    private static final int EXPIRING_SOON_DAYS = 7;

    private final String id;
    private final File storeFile;
    private final Properties store = new Properties();
    private final MasterPassword _mpw;
    private final SecureRandom random = new SecureRandom();

    PassMan(String id, PassManConfig config) throws PasswordManagerException {
        this.id = id;
        this.storeFile = new File(param(config.getDataStoreParams(), "fileName", "passman.dat"));
        int interval = Integer.parseInt(param(config.getMasterPasswordParams(), "expirationInterval", "0"));
        this._mpw = new MasterPassword(new File(param(config.getMasterPasswordParams(), "fileName", "mpw.dat")), interval);
        if (storeFile.exists()) {
            try {
                InputStream is = new FileInputStream(storeFile);
                try {
                    store.load(is);
                } finally {
                    is.close();
                }
            } catch (IOException e) {
                throw new PasswordManagerException("Cannot read the password store " + storeFile, e);
            }
        }
        if (store.getProperty("salt") == null) {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            store.setProperty("salt", Base64.getEncoder().encodeToString(salt));
            store.setProperty("check", encrypt(CHECK, _mpw.retrieve()));
            save();
        }
    }

    private static String param(Map params, String key, String def) {
        Object v = params == null ? null : params.get(key);
        return v == null ? def : v.toString();
    }

    public String getId() {
        return id;
    }

    // ------------------------------------------------------------------ crypto

    private SecretKeySpec key(WmSecureString master) throws GeneralSecurityException {
        byte[] salt = Base64.getDecoder().decode(store.getProperty("salt"));
        PBEKeySpec spec = new PBEKeySpec(master.getChars(), salt, 65536, 256);
        byte[] k = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(k, "AES");
    }

    private String encrypt(String plain, WmSecureString master) throws PasswordManagerException {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.ENCRYPT_MODE, key(master), new GCMParameterSpec(128, iv));
            byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, out, 0, iv.length);
            System.arraycopy(ct, 0, out, iv.length, ct.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new PasswordManagerException("Cannot encrypt: " + e.getMessage(), e);
        }
    }

    private String decrypt(String coded, WmSecureString master) throws PasswordManagerException {
        try {
            byte[] in = Base64.getDecoder().decode(coded);
            Cipher c = Cipher.getInstance(CIPHER);
            c.init(Cipher.DECRYPT_MODE, key(master), new GCMParameterSpec(128, in, 0, 12));
            return new String(c.doFinal(in, 12, in.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new PasswordManagerException("Cannot decrypt with this master password", e);
        }
    }

    private synchronized void save() throws PasswordManagerException {
        try {
            File dir = storeFile.getAbsoluteFile().getParentFile();
            if (dir != null) {
                dir.mkdirs();
            }
            OutputStream os = new FileOutputStream(storeFile);
            try {
                store.store(os, "password store " + id);
            } finally {
                os.close();
            }
        } catch (IOException e) {
            throw new PasswordManagerException("Cannot write the password store " + storeFile, e);
        }
    }

    // ------------------------------------------------------------------ passwords

    public synchronized boolean storePassword(String handle, WmSecureString password) throws PasswordManagerException {
        if (handle == null || password == null) {
            return false;
        }
        store.setProperty(HANDLE + handle, encrypt(new String(password.getChars()), _mpw.retrieve()));
        save();
        return true;
    }

    /** The password of the handle, or null when none is stored. */
    public synchronized WmSecureString retrievePassword(String handle) throws PasswordManagerException {
        String coded = handle == null ? null : store.getProperty(HANDLE + handle);
        return coded == null ? null : new WmSecureString(decrypt(coded, _mpw.retrieve()));
    }

    public synchronized boolean removePassword(String handle) throws PasswordManagerException {
        if (handle == null || store.remove(HANDLE + handle) == null) {
            return false;
        }
        save();
        return true;
    }

    /** The handles that start with the prefix (all with a null prefix), sorted. */
    public synchronized String[] listHandles(String prefix) throws PasswordManagerException {
        List<String> out = new ArrayList<String>();
        for (String k : new TreeSet<String>(store.stringPropertyNames())) {
            if (k.startsWith(HANDLE)) {
                String h = k.substring(HANDLE.length());
                if (prefix == null || h.startsWith(prefix)) {
                    out.add(h);
                }
            }
        }
        return out.toArray(new String[0]);
    }

    /** Every handle of the store, those of the server's own use included. */
    public String[] listInternalHandles() throws PasswordManagerException {
        return listHandles(null);
    }

    public String[] listEncryptors() {
        return new String[] { CIPHER };
    }

    /** Sets every stored password to empty (after the master password was lost); the count. */
    public synchronized int resetAllPasswords() throws PasswordManagerException {
        String[] handles = listHandles(null);
        for (String h : handles) {
            store.setProperty(HANDLE + h, encrypt("", _mpw.retrieve()));
        }
        store.setProperty("check", encrypt(CHECK, _mpw.retrieve()));
        save();
        return handles.length;
    }

    // ------------------------------------------------------------------ master password

    /** Whether the store opens with its master password. */
    public synchronized boolean sanityCheck() {
        try {
            return CHECK.equals(decrypt(store.getProperty("check"), _mpw.retrieve()));
        } catch (Exception e) {
            return false;
        }
    }

    public boolean verifyMasterPassword(WmSecureString pw) {
        return pw != null && new String(pw.getChars()).equals(new String(_mpw.retrieve().getChars()));
    }

    /**
     * Changes the master password and encrypts every password again under it; 0 when done, -1
     * when the old password is wrong or the new one empty, -2 when the store cannot be written.
     */
    public synchronized int updateMasterPassword(WmSecureString oldPw, WmSecureString newPw) {
        if (!verifyMasterPassword(oldPw) || newPw == null || newPw.length() == 0) {
            return -1;
        }
        try {
            recode(oldPw, newPw);
        } catch (PasswordManagerException e) {
            return -2;
        }
        return 0;
    }

    private void recode(WmSecureString oldPw, WmSecureString newPw) throws PasswordManagerException {
        Properties recoded = new Properties();
        recoded.putAll(store);
        for (String h : listHandles(null)) {
            String plain = decrypt(store.getProperty(HANDLE + h), oldPw);
            recoded.setProperty(HANDLE + h, encrypt(plain, newPw));
        }
        recoded.setProperty("check", encrypt(CHECK, newPw));
        Properties previous = new Properties();
        previous.putAll(store);
        store.clear();
        store.putAll(recoded);
        try {
            save();
        } catch (PasswordManagerException e) {
            store.clear();
            store.putAll(previous);
            throw e;
        }
        _mpw.update(newPw);
    }

    public int getMasterExpirationInterval() {
        return _mpw.getExpirationInterval();
    }

    /** Sets the interval in days (0: never expires); an unwritable master password file is an IllegalStateException. */
    public void setMasterExpirationInterval(int days) {
        try {
            _mpw.setExpirationInterval(days);
        } catch (PasswordManagerException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public Date getMasterLastChangedDate() {
        return _mpw.getLastChanged();
    }

    /** When the master password expires; null when it never does. */
    public Date getMasterExpirationDate() {
        int days = getMasterExpirationInterval();
        return days <= 0 ? null : new Date(getMasterLastChangedDate().getTime() + days * 86400000L);
    }

    /** Days until the master password expires (negative once expired); MAX_VALUE when never. */
    public int daysToMasterExpiration() {
        Date exp = getMasterExpirationDate();
        if (exp == null) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor((exp.getTime() - System.currentTimeMillis()) / 86400000.0);
    }

    public int getMasterPasswordState() {
        if (!sanityCheck()) {
            return MPW_STATE_INVALID;
        }
        int days = daysToMasterExpiration();
        if (days < 0) {
            return MPW_STATE_EXPIRED;
        }
        return days <= EXPIRING_SOON_DAYS ? MPW_STATE_EXPIRING_SOON : MPW_STATE_ACTIVE;
    }
}
