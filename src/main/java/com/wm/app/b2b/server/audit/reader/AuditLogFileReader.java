/*
 * Parses the audit records that a file destination wrote back into IData entries, filtered by a
 * time range and trimmed to the newest requested count. readDirectory gathers every file of the
 * record type in the destination directory and readFile takes one file; both parse through read
 * and pass the result to select. The destination config supplies the delimiters and time zone, and
 * the record type supplies the names of the fields that follow the five header fields.
 */
package com.wm.app.b2b.server.audit.reader;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Reads audit records back from audit files. A record is a line (or what the destination's
 * record delimiter ends) of fields split by its field delimiter: the time, the server id, the
 * root, parent and own context ids, and the record type's fields in order.
 */
public class AuditLogFileReader {

    /**
     * The first five fields of each record, in file order; a record with fewer fields is skipped.
     */
    static final String[] HEADER_KEYS = {AuditLogReader.TIMESTAMP, "ServerID", "RootContextID", "ParentContextID", "ContextID"};

    private final String loggerName;
    private final IWmAuditRecordType recordType;

    public AuditLogFileReader(String loggerName, IWmAuditRecordType recordType) {
        this.loggerName = loggerName;
        this.recordType = recordType;
    }

    /**
     * Reads the files of this record type in a directory destination, oldest file first.
     */
    public List<IData> readDirectory(IWmDestinationConfig dest, int numEntries, boolean reverse, Date start, Date end) throws IOException {
        File dir = new File(dest.getUriPath());
        String prefix = recordType.getName();
        // Matches files named after the record type followed by a dot or an underscore; listFiles
        // returns null when the path is not a readable directory.
        File[] files = dir.listFiles((d, n) -> n.startsWith(prefix + ".") || n.startsWith(prefix + "_"));
        List<IData> all = new ArrayList<>();
        if (files != null) {
            // Sorts by last-modified time, oldest first, so entries from all files join in time
            // order and select keeps the newest.
            Arrays.sort(files, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File f : files) {
                all.addAll(read(dest, f, start, end));
            }
        }
        return select(all, numEntries, reverse);
    }

    public List<IData> readFile(IWmDestinationConfig dest, File file, int numEntries, boolean reverse, Date start, Date end) throws IOException {
        return select(read(dest, file, start, end), numEntries, reverse);
    }

    /**
     * The last numEntries entries (all when it is not positive), newest first when reverse.
     */
    static List<IData> select(List<IData> all, int numEntries, boolean reverse) {
        // Example: with 10 entries and numEntries 3, entries 7 to 9 (0-based) are kept, and
        // reverse returns them as 9, 8, 7; a numEntries of 0 or less, or one at or above the size,
        // keeps the list itself.
        List<IData> l = numEntries > 0 && all.size() > numEntries ? new ArrayList<>(all.subList(all.size() - numEntries, all.size())) : all;
        if (reverse) {
            java.util.Collections.reverse(l);
        }
        return l;
    }

    private List<IData> read(IWmDestinationConfig dest, File file, Date start, Date end) throws IOException {
        List<IData> entries = new ArrayList<>();
        if (!file.isFile()) {
            return entries;
        }
        // With no field delimiter, a tab is used; a given one is quoted when splitting, so it
        // matches literally and not as a regex.
        String field = dest.getFieldDelimiterString() == null || dest.getFieldDelimiterString().isEmpty() ? "\t" : dest.getFieldDelimiterString();
        // With no record delimiter, each line is a record, ending in CRLF or LF; a given one is
        // quoted so it matches literally.
        String record = dest.getRecordDelimiterString() == null || dest.getRecordDelimiterString().isEmpty() ? "\\r?\\n" : Pattern.quote(dest.getRecordDelimiterString());
        String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        SimpleDateFormat fmt = new SimpleDateFormat(WmAuditingComponent.getAdministrator().getFileDateFormatString());
        // Timestamps are parsed in the destination's own time zone when it has one, otherwise in
        // the administrator's file time zone.
        fmt.setTimeZone(dest.getTSTimeZone() != null ? TimeZone.getTimeZone(dest.getTSTimeZone()) : WmAuditingComponent.getAdministrator().getFileDateFormatTimeZone());
        IWmAuditFieldType[] types = recordType.getFieldTypes();
        for (String line : text.split(record)) {
            // Blank records are dropped; otherwise leading CR and LF characters are stripped, such
            // as a line break after a custom record delimiter.
            line = line.trim().isEmpty() ? "" : line.replaceAll("^[\\r\\n]+", "");
            if (line.isEmpty()) {
                continue;
            }
            // The limit -1 keeps trailing empty fields, so a record that ends in an empty field
            // still has all its parts.
            String[] parts = line.split(Pattern.quote(field), -1);
            if (parts.length < HEADER_KEYS.length) {
                continue;
            }
            try {
                // A record whose time does not parse is skipped, and the rest of the file is still
                // read.
                Date d = fmt.parse(parts[0]);
                // Both bounds are inclusive: a record stamped exactly at start or at end is kept.
                if ((start != null && d.before(start)) || (end != null && d.after(end))) {
                    continue;
                }
            } catch (ParseException e) {
                continue;
            }
            IData entry = IDataFactory.create();
            IDataCursor c = entry.getCursor();
            for (int i = 0; i < HEADER_KEYS.length; i++) {
                // Empty header fields become null values.
                c.insertAfter(HEADER_KEYS[i], parts[i].isEmpty() ? null : parts[i]);
            }
            // Fields beyond the record type's count are ignored, and missing trailing fields are
            // left out of the entry.
            for (int i = 0; i < types.length && HEADER_KEYS.length + i < parts.length; i++) {
                // Undoes the escaping of line breaks and tabs, e.g. a backslash followed by n
                // becomes a newline.
                String v = parts[HEADER_KEYS.length + i].replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
                // The entry key is the source key of an AuditFieldType, and the column name for
                // any other field type.
                String key = types[i] instanceof AuditFieldType ? ((AuditFieldType) types[i]).getSourceKey() : types[i].getColumnName();
                c.insertAfter(key, v.isEmpty() ? null : v);
            }
            c.destroy();
            entries.add(entry);
        }
        return entries;
    }

    public String getLoggerName() {
        return loggerName;
    }
}
