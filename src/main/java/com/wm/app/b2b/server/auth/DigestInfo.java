/*
 * Holds one Digest Authorization header as a map of lower-cased field names to values, filled by
 * parse. Validation checks the fields against the server's challenge and the shared nonce cache,
 * and needs setRemoteAddress called first because the nonce is tied to the client address.
 * Authentication then recomputes the RFC 2617 response from the user's stored password and
 * compares it with the one sent. The usual order is parse, setRemoteAddress, validate,
 * authenticate.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.security.PasswordUtil;
import com.wm.util.Config;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of an "Authorization: Digest ..." header (RFC 2617) and their check.
 */
public class DigestInfo {

    private final Map<String, String> fields = new HashMap<String, String>();
    private String method;
    private String remoteAddress;
    private String charset;

    public DigestInfo() {
    }

    /** Reads the header value ("Digest username=\"..\", realm=..."). */
    public void parse(String method, String authorization) {
        this.method = method;
        // Clearing the map first means a reused instance keeps nothing from an earlier header.
        fields.clear();
        if (authorization == null) {
            return;
        }
        String s = authorization.trim();
        // The scheme prefix is matched case-insensitively. Without it, the whole value is parsed
        // as fields.
        if (s.regionMatches(true, 0, "Digest", 0, 6)) {
            s = s.substring(6);
        }
        int i = 0, n = s.length();
        while (i < n) {
            // Skips the commas and spaces between fields.
            while (i < n && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i)))) {
                i++;
            }
            int eq = s.indexOf('=', i);
            if (eq < 0) {
                // Text left over with no '=' ends the parse.
                break;
            }
            // Names are lower-cased, so "UserName=" is found by getUserName's "username" lookup.
            String name = s.substring(i, eq).trim().toLowerCase();
            i = eq + 1;
            String value;
            // A quoted value runs to the next unescaped quote, and a backslash keeps the character
            // after it: realm="a\"b" gives a"b. The closing quote is skipped afterwards.
            if (i < n && s.charAt(i) == '"') {
                StringBuilder sb = new StringBuilder();
                i++;
                while (i < n && s.charAt(i) != '"') {
                    if (s.charAt(i) == '\\' && i + 1 < n) {
                        i++;
                    }
                    sb.append(s.charAt(i++));
                }
                i++;
                value = sb.toString();
            } else {
                // An unquoted value runs to the next comma and is trimmed: "nc=00000001, qop=auth"
                // gives "00000001".
                int comma = s.indexOf(',', i);
                value = (comma < 0 ? s.substring(i) : s.substring(i, comma)).trim();
                i = comma < 0 ? n : comma;
            }
            // When a name repeats, the later value replaces the earlier one.
            fields.put(name, value);
        }
    }

    public void setRemoteAddress(String remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public String getUserName() {
        return fields.get("username");
    }

    public String getNonce() {
        return fields.get("nonce");
    }

    /**
     * Whether the header answers this server's challenge: the same opaque value and qop, the
     * realm, and a known, fresh, unused-up nonce.
     */
    public boolean validate(String opaque, String key, String qop) {
        String nonce = getNonce();
        // Each field needed by the checks below must be present, or the header fails.
        if (opaque == null || key == null || nonce == null || getUserName() == null || fields.get("response") == null) {
            return false;
        }
        if (!opaque.equals(fields.get("opaque")) || !qop.equals(fields.get("qop"))
                || !Config.getHttpSecurityRealm().equals(fields.get("realm"))) {
            return false;
        }
        NonceInfo info = NonceCacheManager.getInstance().get(nonce);
        // The nonce must be in the cache and not stale, and info.use() must return true.
        if (info == null || DigestUtil.isNonceStale(info.getCreated()) || !info.use()) {
            return false;
        }
        // the nonce must have been made for this client
        int colon = nonce.indexOf(':');
        // The nonce has the form "prefix:hex", where hex is the MD5 of remoteAddress:prefix:key.
        // It is rebuilt from its own prefix and compared whole. A nonce with no colon yields null
        // and fails.
        String expected = colon < 0 ? null
                : nonce.substring(0, colon) + ":" + DigestUtil.encode(DigestUtil.getDigest(
                        (remoteAddress + ":" + nonce.substring(0, colon) + ":" + key).getBytes()));
        return nonce.equals(expected);
    }

    /**
     * The user name when the response matches the user's password, else null. Only a password
     * kept in a recoverable form can answer a digest; hashed passwords cannot.
     */
    public String authenticate() {
        User user = UserManager.getUser(getUserName());
        if (user == null || !user.isEnabled()) {
            return null;
        }
        // A null password is refused, and so is one that PasswordUtil.isPasswordSupported accepts
        // or that starts with Credential.HASH.
        String pass = user.getPassword();
        if (pass == null || PasswordUtil.isPasswordSupported(pass) || pass.startsWith(com.wm.app.b2b.server.Credential.HASH)) {
            return null;
        }
        // HA1 = MD5(user:realm:password), HA2 = MD5(method:uri), and the response is
        // MD5(HA1:nonce:nc:cnonce:qop:HA2), which is the qop form.
        String ha1 = DigestUtil.md5Hex(getUserName() + ":" + fields.get("realm") + ":" + pass);
        String ha2 = DigestUtil.md5Hex(method + ":" + fields.get("uri"));
        String expected = DigestUtil.md5Hex(ha1 + ":" + getNonce() + ":" + fields.get("nc") + ":" + fields.get("cnonce")
                + ":" + fields.get("qop") + ":" + ha2);
        // The comparison ignores case, so a client's upper-case hex still matches.
        return expected.equalsIgnoreCase(fields.get("response")) ? getUserName() : null;
    }
}
