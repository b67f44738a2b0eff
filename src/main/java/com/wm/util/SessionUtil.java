package com.wm.util;

/**
 * Masking of session ids in logs (watt.server.session.maskSessionID: 1 masks, 0 does not).
 */
public class SessionUtil {

    private SessionUtil() {
    }

    public static int getSessionMaskingProperty() {
        return Config.getIntProperty(1, "watt.server.session.maskSessionID");
    }

    /** The id with all but its last four characters replaced by '*'. */
    public static String getMaskedSessionID(String id) {
        if (id == null) {
            return null;
        }
        int keep = Math.min(4, id.length());
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < id.length() - keep; i++) {
            sb.append('*');
        }
        return sb.append(id.substring(id.length() - keep)).toString();
    }
}
