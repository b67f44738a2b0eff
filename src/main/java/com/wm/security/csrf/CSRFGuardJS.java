package com.wm.security.csrf;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CSRF guard's decisions for the server: which requests must carry the token, which pages
 * get the token script (the header and footer scripts), and the cache of pages with the script
 * put in.
 */
public class CSRFGuardJS {

    private static CSRFGuardJS instance;

    private CSRFGuardConfig config = new CSRFGuardConfig();
    private byte[] jsHeader = new byte[0];
    private byte[] jsFooter = new byte[0];
    private final Set<String> landingPages = ConcurrentHashMap.newKeySet();
    private final Map<String, byte[]> dspCache = new ConcurrentHashMap<String, byte[]>();

    private CSRFGuardJS() {
    }

    public static synchronized void initialize() {
        if (instance == null) {
            instance = new CSRFGuardJS();
        }
    }

    public static CSRFGuardJS getInstance() {
        return instance;
    }

    public void setJsHeaderContent(byte[] b) {
        jsHeader = b == null ? new byte[0] : b;
    }

    public void setJsFooterContent(byte[] b) {
        jsFooter = b == null ? new byte[0] : b;
    }

    public void setCSRFGuardConfig(CSRFGuardConfig c) {
        config = c == null ? new CSRFGuardConfig() : c;
        dspCache.clear();
    }

    /** Adds a package's pages where a session starts (its home pages); they are never checked. */
    public void setDefaultLandingPages(Set<String> pages) {
        if (pages != null) {
            landingPages.addAll(pages);
        }
    }

    public boolean isCSRFGuardEnabled() {
        return config.isEnabled();
    }

    public boolean isCSRFGuardConfigured() {
        return config.isConfigured();
    }

    private boolean excluded(String resource) {
        if (resource == null) {
            return true;
        }
        String r = resource.startsWith("/") ? resource.substring(1) : resource;
        for (String p : landingPages) {
            if (r.equals(p) || r.equals(p + "index.dsp") || r.equals(p + "index.html")) {
                return true;
            }
        }
        for (String p : config.getExcludedPages()) {
            if (r.equals(p) || (p.endsWith("*") && r.startsWith(p.substring(0, p.length() - 1)))) {
                return true;
            }
        }
        return false;
    }

    /** Whether a request for the resource must carry a valid token. */
    public boolean needToCheckToken(String resource) {
        return isCSRFGuardEnabled() && !excluded(resource);
    }

    /** Whether the page gets the token script (DSP and HTML pages). */
    public boolean needToInsertToken(String resource) {
        if (!isCSRFGuardEnabled() || resource == null) {
            return false;
        }
        String r = resource.toLowerCase();
        return r.endsWith(".dsp") || r.endsWith(".html") || r.endsWith(".htm");
    }

    /** Whether requests from this user agent go without the token check. */
    public boolean isAgentAllowed(String userAgent) {
        for (String a : config.getUserAgents()) {
            if (a.equals("*") || (userAgent != null && userAgent.toLowerCase().contains(a.toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    /** The page with the token script before and after it (cached by page). */
    public byte[] insertScripts(String page, byte[] content) {
        byte[] cached = dspCache.get(page);
        if (cached != null) {
            return cached;
        }
        byte[] out = new byte[jsHeader.length + content.length + jsFooter.length];
        System.arraycopy(jsHeader, 0, out, 0, jsHeader.length);
        System.arraycopy(content, 0, out, jsHeader.length, content.length);
        System.arraycopy(jsFooter, 0, out, jsHeader.length + content.length, jsFooter.length);
        dspCache.put(page, out);
        return out;
    }

    public void clearDSPCache() {
        dspCache.clear();
    }

    /**
     * Forgets the settings (guard off) and the cached pages; the settings object shared with the
     * manager is emptied in place, so that the manager saves and sets the same one.
     */
    public void resetCSRFConfig() {
        config.setIData(null);
        dspCache.clear();
    }
}
