package com.wm.security.csrf;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The CSRF guard settings (config/security/csrf/csrfguard.cnf), under the names that the settings'
 * export and save use: "isEnabled" ("true"/"false"), the action on a missing token
 * ("denialAction": DENY or REDIRECT), the user agents whose requests are not checked
 * ("excludedUserAgents", "*" for all; none by default) and pages that are never checked
 * ("landingPages" and "unprotectedURLs"); each list comma or line separated.
 */
public class CSRFGuardConfig {

    private IData data = IDataFactory.create();

    public IData getIData() {
        return data;
    }

    public void setIData(IData data) {
        this.data = data == null ? IDataFactory.create() : data;
    }

    private String get(String key, String def) {
        IDataCursor c = data.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v == null || v.trim().length() == 0 ? def : v.trim();
    }

    public boolean isEnabled() {
        return Boolean.parseBoolean(get("isEnabled", "false"));
    }

    public String getActionToPerform() {
        return get("denialAction", "DENY").toUpperCase();
    }

    public String[] getUserAgents() {
        return list("excludedUserAgents");
    }

    public String[] getExcludedPages() {
        String[] landing = list("landingPages");
        String[] unprotected = list("unprotectedURLs");
        String[] pages = java.util.Arrays.copyOf(landing, landing.length + unprotected.length);
        System.arraycopy(unprotected, 0, pages, landing.length, unprotected.length);
        return pages;
    }

    private String[] list(String key) {
        String s = get(key, "");
        return s.length() == 0 ? new String[0] : s.split("\\s*[,\\r\\n]+\\s*");
    }

    /** Whether a configuration was read at all. */
    public boolean isConfigured() {
        IDataCursor c = data.getCursor();
        boolean any = c.first();
        c.destroy();
        return any;
    }

    @Override
    public String toString() {
        return "enabled=" + isEnabled() + ", action=" + getActionToPerform();
    }
}
