/*
 * Writes log lines as characters to a file opened for appending, in the given encoding, or in the
 * platform default when the encoding is null. Every write overload ends in write(char[], char,
 * int, int), which adds an optional date stamp and separator, appends the platform line separator
 * and flushes. setup opens the file and writes an optional header and a start marker. It runs
 * again after each rotation, so each new file begins with the same lines. close writes the end
 * marker, removes the writer from LogManager and closes it. Static helpers turn numbers into
 * fixed-width lowercase hex digits.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class LogWriter extends Writer {
    static String nl = System.getProperty("line.separator");
    String path;
    String encoding;
    Writer writer;
    String gDateFormat;
    String header;
    boolean addStartEnd;
    boolean includeTimestamp;
    /**
     * Only controls whether setup skips the header on the first open; the file itself is always
     * opened for appending.
     */
    boolean append;

    LogWriter(String path, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) throws IOException {
        // Uses "UTF8" as the encoding name.
        this(path, "UTF8", addStartEnd, includeTimestamp, header, append);
    }

    LogWriter(String path, String encoding, boolean addStartEnd, boolean includeTimestamp, String header, boolean append) throws IOException {
        this.addStartEnd = true;
        this.includeTimestamp = true;
        this.append = false;
        this.path = path;
        this.encoding = encoding;
        this.gDateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
        this.addStartEnd = addStartEnd;
        this.includeTimestamp = includeTimestamp;
        this.header = header;
        this.append = append;
        // setup calls the overridable write, so a subclass's write runs here before the subclass
        // constructor has assigned its own fields.
        this.setup();
    }

    private void setup() throws IOException {
        FileOutputStream fos = new FileOutputStream(this.path, true);
        if (this.encoding == null) {
            this.writer = new OutputStreamWriter(fos);
        } else {
            this.writer = new OutputStreamWriter(fos, this.encoding);
        }

        if (this.header != null) {
            // When append is true the first open writes no header, and clearing the flag makes
            // every later setup write one; e.g. one rotate leaves the continued file without a new
            // header and gives the new file one header.
            if (!this.append) {
                this.writeHeader(this.header);
            } else {
                this.append = false;
            }
        }

        if (this.addStartEnd) {
            this.write("---( Start )---");
        }

    }

    synchronized void rotate(File dest) throws IOException {
        if (this.path != null) {
            this.writer.close();
            File current = new File(this.path);
            current.renameTo(new File(dest, current.getName()));
            this.setup();
        }

    }

    synchronized void rotate(String id) throws IOException {
        if (this.path != null) {
            this.writer.close();
            File current = new File(this.path);
            String fname = current.getName();
            int inx = fname.lastIndexOf(".");
            if (inx > 0) {
                String nam = fname.substring(0, inx);
                String ext = fname.substring(inx + 1);
                // E.g. "app.log" with id "-1" becomes "app-1.log"; ".log" has its dot at index 0
                // and so becomes ".log-1".
                current.renameTo(new File(current.getParentFile(), nam + id + "." + ext));
            } else {
                current.renameTo(new File(current.getParentFile(), fname + id));
            }

            this.setup();
        }

    }

    /**
     * The separator goes between the date stamp and the message, and is left out when timestamps
     * are off.
     */
    public synchronized void write(String msg, char separator) {
        this.write(msg.toCharArray(), separator, 0, msg.length());
    }

    @Override
    public synchronized void write(String msg) {
        this.write(msg.toCharArray(), 0, msg.length());
    }

    public synchronized void writeHeader(String msg) {
        try {
            // Header lines never get a date stamp, even when timestamps are on.
            this.writer.write(msg);
            this.writer.write(nl);
            this.writer.flush();
        } catch (IOException e) {
            Server.logError(e);
        }

    }

    public synchronized void write(char[] msg, char separator) {
        this.write(msg, separator, 0, msg.length);
    }

    @Override
    public synchronized void write(char[] msg) {
        this.write(msg, 0, msg.length);
    }

    @Override
    public synchronized void write(char[] msg, int off, int len) {
        // The standard Writer overloads use a space as the separator.
        this.write(msg, ' ', off, len);
    }

    public synchronized void write(char[] msg, char separator, int off, int len) {
        try {
            if (this.includeTimestamp) {
                this.writer.write(this.dateStamp());
                this.writer.write(separator);
            }

            this.writer.write(msg, off, len);
            this.writer.write(nl);
            this.writer.flush();
        } catch (Exception e) {
            // Any exception goes to Server.logError, so a failed write never throws to the caller.
            Server.logError(e);
        }

    }

    @Override
    public void close() {
        if (this.addStartEnd) {
            this.write("---( End )---");
        }

        LogManager.removeLogFile(this);

        try {
            this.writer.close();
        } catch (Exception e) {
            JournalLogger.log(9998, 48, e);
        }

    }

    @Override
    public void flush() throws IOException {
        this.writer.flush();
    }

    protected char[] dateStamp() {
        if (this.gDateFormat != null) {
            String s = DateTimeDT.currentDate(this.gDateFormat, null);
            char[] ca = new char[s.length()];
            s.getChars(0, ca.length, ca, 0);
            return ca;
        } else {
            // With no configured format the stamp is the current milliseconds as 16 hex digits;
            // e.g. 255 would give fourteen fill characters and then "ff".
            return longToChars(System.currentTimeMillis());
        }
    }

    static final char[] chars = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static final char[] longToChars(long l) {
        char[] b = new char[16];
        int pos = 16;
        int radix = 16;
        long mask = (long) (radix - 1);

        // Each step maps the low 4 bits through chars and fills from the right; the unsigned shift
        // ends a negative value after 16 steps, e.g. -1 gives sixteen 'f'.
        do {
            --pos;
            b[pos] = chars[(int) (l & mask)];
            l >>>= 4;
        } while (l != 0L);

        // The leading positions left over get a fixed fill character, so the width is always 16.
        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }

    public static final char[] intToChars(int l) {
        char[] b = new char[8];
        int pos = 8;
        int radix = 16;
        int mask = radix - 1;

        do {
            --pos;
            b[pos] = chars[l & mask];
            l >>>= 4;
        } while (l != 0);

        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }

    public static final char[] shortToChars(short l) {
        // Masking to 16 bits stops sign extension, so -1 gives "ffff"; without it a negative short
        // would need eight digits and overflow the four-slot array.
        int value = l & 0xffff;
        char[] b = new char[4];
        int pos = 4;
        int radix = 16;
        int mask = radix - 1;

        do {
            --pos;
            b[pos] = chars[value & mask];
            value >>>= 4;
        } while (value != 0);

        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }

    public String getPath() {
        return this.path;
    }
}
