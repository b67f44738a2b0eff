package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * Names of the audit log's coded values. A key is a code root followed by the decimal value,
 * such as "STATUS2" for the status value 2 (ended).
 */
public class AuditDecodeBundle extends ListResourceBundle {

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {"STATUS1", "Started"},
        {"STATUS2", "Ended"},
        {"STATUS4", "Failed"},
        {"STATUS8", "Suspended"},
        {"STATUS16", "Waiting"},
        {"STATUS32", "Cached"},
        {"STATUS64", "Expired"},
        {"STATUS128", "Message"},
        {"STATUS256", "User data"},
        {"STATUS512", "Too many tries"},
        {"STATUS1024", "Cancelled"},
        {"STATUS2048", "Resumed"},
        {"STATUS4096", "Activated"},
        {"RESUBMITTABLE0", "No"},
        {"RESUBMITTABLE1", "Yes"},
    };
}
