package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.util.i18n.MessageFormatter;

import java.util.ResourceBundle;

/** 
 * Customized MessageFormatter for Ehcache to capture any Warning or errors from the Ehcache API.
 *
 */
public class EhcacheMessageFormatter extends MessageFormatter {

    /**
     * @param bundle ResourceBundle
     */
    public EhcacheMessageFormatter(ResourceBundle bundle) {
        super(bundle);
    }

    @Override
    public String format(int facility, int code, Object ... args) {
        // The bundle key has the form "facility.code", for example facility 12 and code 3 give
        // "12.3".
        String key = Integer.toString(facility) + '.' + Integer.toString(code);
        StringBuilder msg = new StringBuilder();
        // The prefix is zero-padded to four digits per field, for example facility 12 and code 3
        // give "[ISS.0012.0003] ".
        msg.append(String.format("[ISS.%04d.%04d] ", facility, code));
        msg.append(BundleUtil.getString(bundle, key, args));
        return msg.toString();
    }
}
