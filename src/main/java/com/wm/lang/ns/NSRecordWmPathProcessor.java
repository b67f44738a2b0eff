package com.wm.lang.ns;

/**
 * Finds the field a pipeline path names in a record.
 */
public class NSRecordWmPathProcessor {

    private NSRecordWmPathProcessor() {
    }

    /**
     * The field at the path, going into records and record references; null when a step is
     * missing.
     */
    public static NSField get(NSRecord record, WmPathItem[] items) {
        NSField cur = record;
        for (WmPathItem item : items) {
            NSRecord rec = cur instanceof NSRecordRef ? ((NSRecordRef) cur).getNSRecord()
                    : cur instanceof NSRecord ? (NSRecord) cur : null;
            if (rec == null) {
                return null;
            }
            cur = rec.getFieldByName(item.getName());
            if (cur == null) {
                return null;
            }
        }
        return cur == record ? null : cur;
    }
}
