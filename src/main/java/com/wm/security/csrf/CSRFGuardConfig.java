package com.wm.security.csrf;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * The CSRF guard settings (config/csrf/csrfguard.cnf): enabled ("true"/"false"), the action on
 * a missing token ("action": DENY or REDIRECT), the user agents whose requests are not checked
 * ("userAgents", comma separated, "*" for all; none by default) and pages that are never checked
 * ("excludedPages", comma separated).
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
        return Boolean.parseBoolean(get("enabled", "false"));
    }

    public String getActionToPerform() {
        return get("action", "DENY").toUpperCase();
    }

    public String[] getUserAgents() {
        String s = get("userAgents", "");
        return s.length() == 0 ? new String[0] : s.split("\\s*,\\s*");
    }

    public String[] getExcludedPages() {
        String s = get("excludedPages", "");
        return s.length() == 0 ? new String[0] : s.split("\\s*,\\s*");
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
