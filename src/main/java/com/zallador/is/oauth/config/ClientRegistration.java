/*
 * Holds one OAuth client registration and converts it to and from a field map whose keys are the
 * lower-case column names, e.g. client_id: setMap reads such a map and getAsMap writes one.
 * Reading accepts loose values: numbers may arrive as Number or text, enabled as Boolean or text.
 * An absent key keeps the defaults: confidential, enabled, the server's lifetime, all four grants,
 * and PKCE as the server property says. The secret is decrypted on read whenever CipherUtil marks
 * it as encrypted.
 */
package com.zallador.is.oauth.config;

import com.talrero.deployer.common.cipher.CipherUtil;
import com.wm.app.b2b.server.Server;
import com.zallador.is.oauth.OAuthUtil;
import com.wm.util.Config;

import java.util.AbstractMap;

/**
 * A client registered with the OAuth authorization server, mapped to IS_OAUTH_CLIENTS (its
 * redirect URIs to IS_OAUTH_CLIENT_REDIR, its scopes to IS_OAUTH_CLIENT_SCOPE): its id, name and
 * version, whether it is confidential (it has a secret, kept encrypted) or public, whether it is
 * enabled, the lifetime and refresh limit of its tokens, its approval page, the grants it may use
 * and whether it must send a PKCE code challenge.
 */
public class ClientRegistration extends ConfigBase {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_CONFIDENTIAL = "confidential";
    public static final String TYPE_PUBLIC = "public";

    /**
     * Each column here has a map key of the same name in lower case, e.g. APPROVAL_PAGE_TITLE and
     * approval_page_title, which setMap and getAsMap use.
     */
    public static final String[] CLIENT_REG_COLUMNS = { "CLIENT_ID", "NAME", "VERSION", "TYPE", "TOKEN_LIFETIME",
            "TOKEN_REFRESH_LIMIT", "CLIENT_SECRET", "ENABLED", "NOTES", "APPROVAL_PAGE_TITLE", "APPROVAL_PAGE_HEADING",
            "APPROVAL_PAGE_LOGO_FILENAME", "APPROVAL_PAGE_FOOTER", "APPROVAL_PAGE_FILENAME", "ALLOWED_GRANTS",
            "REQUIRE_PKCE" };
    public static final String[] CLIENT_REDIR_COLUMNS = { "CLIENT_ID", "REDIRECT_URI" };
    public static final String[] CLIENT_SCOPE_COLUMNS = { "CLIENT_ID", "SCOPE_NAME" };

    /** requirePKCE: never, always, or as watt.server.oauth.requirePKCE says. */
    public static final int PKCE_NOT_REQUIRED = 0;
    public static final int PKCE_REQUIRED = 1;
    /**
     * Default of requirePKCE, so a registration whose map has no require_pkce follows the server
     * property.
     */
    public static final int PKCE_GLOBAL = 2;

    /** Every grant type (authorization code 1, implicit 2, client credentials 4, resource owner password 8). */
    private static final int ALL_GRANTS = 1 | 2 | 4 | 8;

    private String client_id;
    private String name;
    private String version;
    /**
     * Stays confidential when setMap gets a map without a type.
     */
    private String type = TYPE_CONFIDENTIAL;
    private String client_secret;
    private boolean enabled = true;
    /**
     * -1 means the client has no lifetime of its own; getEffectiveTokenLifetime then falls back to
     * the server default.
     */
    private int token_lifetime = -1;
    private int token_refresh_limit;
    private String notes;
    private String approvalPageTitle;
    private String approvalPageHeading;
    private String approvalPageLogoFilename;
    private String approvalPageFooter;
    private String approvalPageFilename;
    /**
     * Starts with all four grant bits (15), so a registration that never gets a grants value
     * allows every grant.
     */
    private AllowedGrants allowedGrants = new AllowedGrants(ALL_GRANTS);
    private int requirePKCE = PKCE_GLOBAL;
    /**
     * Both arrays stay null until set; isScopeAllowed treats a null scope list as allowing
     * nothing.
     */
    private String[] redirectURIs;
    private String[] scopes;

    public ClientRegistration() {
    }

    public ClientRegistration(AbstractMap<String, Object> map) {
        setMap(map);
    }

    public String getClientId() {
        return client_id;
    }

    public void setClientId(String clientId) {
        client_id = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** confidential or public. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The type as stored: 0 confidential, 1 public. */
    public int getTypeAsInt() {
        // Any type other than exactly public, including null or another spelling, is stored as 0
        // (confidential).
        return TYPE_PUBLIC.equals(type) ? 1 : 0;
    }

    public void setTypeFromInt(int type) {
        // Any value other than 1 reads back as confidential, e.g. 0 or 2.
        this.type = (type == 1) ? TYPE_PUBLIC : TYPE_CONFIDENTIAL;
    }

    /** The secret in clear text. */
    public String getClientSecret() {
        return getClientSecret(true);
    }

    /** The secret, decrypted or as stored (encrypted once it has been saved). */
    public String getClientSecret(boolean decrypt) {
        // Only a value that CipherUtil recognizes as encrypted is decrypted; clear text passes
        // through unchanged even when decrypt is true.
        if (decrypt && client_secret != null && CipherUtil.isEncrypted(client_secret)) {
            try {
                return CipherUtil.decrypt(client_secret);
            } catch (Exception e) {
                // A failed decryption is logged and gives null, so callers get no secret rather
                // than an exception.
                Server.logError(e);
                return null;
            }
        }
        return client_secret;
    }

    public void setClientSecret(String clientSecret) {
        client_secret = clientSecret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getEnabledAsInt() {
        return enabled ? 1 : 0;
    }

    public void setEnabledFromInt(int enabled) {
        // Any non-zero value means enabled, e.g. 2 gives true.
        this.enabled = enabled != 0;
    }

    /** Seconds an access token of the client lives; negative for the server's default. */
    public int getTokenLifetime() {
        return token_lifetime;
    }

    public void setTokenLifetime(int tokenLifetime) {
        token_lifetime = tokenLifetime;
    }

    /** The token lifetime, or the server's default (watt.server.oauth.token.defaultExpirySeconds) when none is set. */
    public int getEffectiveTokenLifetime() {
        // Zero counts as a lifetime of its own; only a negative value, such as the default -1,
        // falls back to the server-wide setting.
        if (token_lifetime >= 0) {
            return token_lifetime;
        }
        return OAuthUtil.getGlobalAccessTokenLifetime();
    }

    /** How often a token may be refreshed; 0 gives no refresh token. */
    public int getTokenRefreshLimit() {
        return token_refresh_limit;
    }

    public void setTokenRefreshLimit(int tokenRefreshLimit) {
        token_refresh_limit = tokenRefreshLimit;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getApprovalPageTitle() {
        return approvalPageTitle;
    }

    public void setApprovalPageTitle(String approvalPageTitle) {
        this.approvalPageTitle = approvalPageTitle;
    }

    public String getApprovalPageHeading() {
        return approvalPageHeading;
    }

    public void setApprovalPageHeading(String approvalPageHeading) {
        this.approvalPageHeading = approvalPageHeading;
    }

    public String getApprovalPageLogoFilename() {
        return approvalPageLogoFilename;
    }

    public void setApprovalPageLogoFilename(String approvalPageLogoFilename) {
        this.approvalPageLogoFilename = approvalPageLogoFilename;
    }

    public String getApprovalPageFooter() {
        return approvalPageFooter;
    }

    public void setApprovalPageFooter(String approvalPageFooter) {
        this.approvalPageFooter = approvalPageFooter;
    }

    public String getApprovalPageFilename() {
        return approvalPageFilename;
    }

    public void setApprovalPageFilename(String approvalPageFilename) {
        this.approvalPageFilename = approvalPageFilename;
    }

    public AllowedGrants getAllowedGrants() {
        return allowedGrants;
    }

    /** A registration stored before grants were kept (null, or no bit) allows every grant. */
    public void setAllowedGrants(AllowedGrants allowedGrants) {
        // A bitmask of 0 would make AllowedGrants.isAllowed false for every grant (0 & 1 is 0), so
        // it is replaced by 15, as null is.
        this.allowedGrants = (allowedGrants == null || allowedGrants.getBitmask() == 0)
                ? new AllowedGrants(ALL_GRANTS) : allowedGrants;
    }

    public int getRequirePKCE() {
        return requirePKCE;
    }

    public void setRequirePKCE(int requirePKCE) {
        this.requirePKCE = requirePKCE;
    }

    /** Whether the client must send a PKCE code challenge. */
    public boolean isPkceRequired() {
        // PKCE_GLOBAL, and any value other than 0 or 1, falls to the server property with false as
        // its default; only the text true, in any letter case, gives true.
        if (requirePKCE == PKCE_REQUIRED) {
            return true;
        }
        if (requirePKCE == PKCE_NOT_REQUIRED) {
            return false;
        }
        return Boolean.parseBoolean(Config.getProperty("false", "watt.server.oauth.requirePKCE"));
    }

    public String[] getRedirectURIs() {
        return redirectURIs;
    }

    public void setRedirectURIs(String[] redirectURIs) {
        this.redirectURIs = redirectURIs;
    }

    public String[] getScopes() {
        return scopes;
    }

    public void setScopes(String[] scopes) {
        this.scopes = scopes;
    }

    /** Whether the scope is one the client is registered for. */
    public boolean isScopeAllowed(String scope) {
        // The match is exact and case-sensitive against the registered names; a null scope or an
        // unset list never matches.
        if (scope == null || scopes == null) {
            return false;
        }
        for (String s : scopes) {
            if (scope.equals(s)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        // Fields set without a null check (id, name, version, secret, notes, approval page) become
        // null when their key is absent, while type, enabled and the numeric fields keep their
        // current values.
        setClientId((String) map.get("client_id"));
        setName((String) map.get("name"));
        setVersion((String) map.get("version"));
        if (map.get("type") != null) {
            setType((String) map.get("type"));
        }
        setClientSecret((String) map.get("client_secret"));
        Object e = map.get("enabled");
        if (e != null) {
            // A Boolean is used as it is; any other object is read through its text, so only true
            // in any letter case enables, and e.g. 1 or yes disables.
            setEnabled(e instanceof Boolean ? ((Boolean) e).booleanValue() : Boolean.parseBoolean(e.toString()));
        }
        // A value that does not parse is skipped like an absent one and leaves the current value
        // in place.
        Integer i = intValue(map.get("token_lifetime"));
        if (i != null) {
            setTokenLifetime(i.intValue());
        }
        i = intValue(map.get("token_refresh_limit"));
        if (i != null) {
            setTokenRefreshLimit(i.intValue());
        }
        setNotes((String) map.get("notes"));
        setApprovalPageTitle((String) map.get("approval_page_title"));
        setApprovalPageHeading((String) map.get("approval_page_heading"));
        setApprovalPageLogoFilename((String) map.get("approval_page_logo_filename"));
        setApprovalPageFooter((String) map.get("approval_page_footer"));
        setApprovalPageFilename((String) map.get("approval_page_filename"));
        i = intValue(map.get("allowed_grants"));
        if (i != null) {
            setAllowedGrants(new AllowedGrants(i.intValue()));
        }
        i = intValue(map.get("require_pkce"));
        if (i != null) {
            setRequirePKCE(i.intValue());
        }
        // Only a String array is taken; a single String or a list under these keys is ignored, and
        // the previous arrays stay.
        if (map.get("redirect_uris") instanceof String[]) {
            setRedirectURIs((String[]) map.get("redirect_uris"));
        }
        if (map.get("scopes") instanceof String[]) {
            setScopes((String[]) map.get("scopes"));
        }
    }

    /**
     * Turns a Number into an int by truncation (3.9 gives 3, and a long beyond the int range
     * wraps) and any other object through its trimmed text, e.g. " 42 " gives 42; null, or text
     * that is no integer, gives null.
     */
    private static Integer intValue(Object o) {
        if (o instanceof Number) {
            return Integer.valueOf(((Number) o).intValue());
        }
        if (o != null) {
            try {
                return Integer.valueOf(o.toString().trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    @Override
    public void getAsMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        map.put("client_id", getClientId());
        map.put("name", getName());
        map.put("version", getVersion());
        map.put("type", getType());
        // The secret goes into the map decrypted, because getClientSecret() decrypts it; a failed
        // decryption puts null.
        map.put("client_secret", getClientSecret());
        // Booleans and Integers are written boxed, so setMap reads them back through its Boolean
        // and Number branches.
        map.put("enabled", Boolean.valueOf(isEnabled()));
        map.put("token_lifetime", Integer.valueOf(getTokenLifetime()));
        map.put("token_refresh_limit", Integer.valueOf(getTokenRefreshLimit()));
        map.put("notes", getNotes());
        map.put("approval_page_title", getApprovalPageTitle());
        map.put("approval_page_heading", getApprovalPageHeading());
        map.put("approval_page_logo_filename", getApprovalPageLogoFilename());
        map.put("approval_page_footer", getApprovalPageFooter());
        map.put("approval_page_filename", getApprovalPageFilename());
        // getAllowedGrants() is never null here, because both the field's default and the setter
        // always hold an AllowedGrants; a default registration writes 15.
        map.put("allowed_grants", Integer.valueOf(getAllowedGrants().getBitmask()));
        map.put("require_pkce", Integer.valueOf(getRequirePKCE()));
        // The arrays are stored as held, possibly null; setMap on such a map keeps its earlier
        // arrays, since null is not a String array.
        map.put("redirect_uris", getRedirectURIs());
        map.put("scopes", getScopes());
    }
}
