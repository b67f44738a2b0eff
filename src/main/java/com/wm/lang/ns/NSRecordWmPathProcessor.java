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

    /** The field at the path ("a/b/c"); null when a step is missing. */
    public static NSField get(NSRecord record, String path) {
        return get(record, WmPathInfo.parsePath(path));
    }

    /**
     * Removes the field at the path ("a/b/c") from the record that holds it; false when there
     * is no such field.
     */
    public static boolean delete(NSRecord record, String path) {
        NSField field = get(record, path);
        if (field == null) {
            return false;
        }
        WmPathItem[] items = WmPathInfo.parsePath(path);
        NSField parent = items.length <= 1 ? record
                : get(record, java.util.Arrays.copyOf(items, items.length - 1));
        NSRecord holder = parent instanceof NSRecordRef ? ((NSRecordRef) parent).getNSRecord()
                : parent instanceof NSRecord ? (NSRecord) parent : null;
        return holder != null && holder.removeField(field);
    }
}
