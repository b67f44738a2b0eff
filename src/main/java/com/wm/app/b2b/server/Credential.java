package com.wm.app.b2b.server;

/**
 * One credential of a user or group: its type (PASSWORD, ...) and value. check compares a
 * presented value with it; subclasses check elsewhere (LDAP).
 */
public class Credential {

    /** The prefix of an old-style password digest ("{SHA}" + Base64 of the SHA-1 digest). */
    public static final String HASH = "{SHA}";

    private int type;
    private String value;

    public Credential() {
    }

    public Credential(int type, String value) {
        this.type = type;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /** Whether the presented value matches this credential. */
    public boolean check(String presented) {
        return value != null && java.security.MessageDigest.isEqual(
                value.getBytes(java.nio.charset.StandardCharsets.UTF_8),
                presented == null ? new byte[0] : presented.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
}
