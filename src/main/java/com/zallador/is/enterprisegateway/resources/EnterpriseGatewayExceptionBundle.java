/*
 * Supplies the English texts for gateway rule errors as a list resource bundle, keyed by the
 * string constants below. A {0} in a text is filled with a message argument such as the rule name.
 */
package com.zallador.is.enterprisegateway.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the enterprise gateway rules.
 */
public class EnterpriseGatewayExceptionBundle extends B2BListResourceBundle {

    public static final String DUPLICATE_RULE_NAME = "1";
    public static final String MOBILE_APP_NO_DEVICE = "2";
    public static final String MOBILE_APP_UPDATE_FAILED = "3";
    public static final String MOBILE_DEVICE_UPDATE_FAILED = "4";
    public static final String RULE_NOT_FOUND = "5";

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs a key constant with its text, and getContents returns this array itself. A
     * new message therefore needs both a constant and a row here.
     */
    static final Object[][] contents = {
        {DUPLICATE_RULE_NAME, "Duplicate rule name: {0}"},
        {MOBILE_APP_NO_DEVICE, "Mobile app no device"},
        {MOBILE_APP_UPDATE_FAILED, "Mobile app update failed: {0}"},
        {MOBILE_DEVICE_UPDATE_FAILED, "Mobile device update failed: {0}"},
        {RULE_NOT_FOUND, "Rule not found: {0}"},
    };
}
