/*
 * Writes log output as bytes to a file opened in append mode and flushes after each write. Lines
 * passed to write(String) or writeBytes get a date stamp, a space and the platform line separator.
 * Each time the file is opened, a start marker line is written. Rotation closes the stream,
 * renames the current file and reopens the original path, so later lines go to a new file. close
 * writes an end marker, removes the stream from LogManager and closes the file. Static helpers
 * turn numbers into fixed-width hex digit bytes.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends OutputStream {
    static byte[] nl = EncUtil.getLogBytes(System.getProperty("line.separator"));
    String path;
    OutputStream os;
    /**
     * Read from configuration at construction; when null, stamps fall back to the current time in
     * milliseconds.
     */
    String gDateFormat;

    LogOutputStream(String path) throws IOException {
        this.path = path;
        this.gDateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z", "watt.server.dateStampFmt");
        this.setup();
    }

    private void setup() throws IOException {
        this.os = new BufferedOutputStream(new FileOutputStream(this.path, true));
        this.write("---( Start )---");
    }

    synchronized void rotate(File dest) throws IOException {
        if (this.path != null) {
            this.os.close();
            File current = new File(this.path);
            current.renameTo(new File(dest, current.getName()));
            this.setup();
        }

    }

    synchronized void rotate(String id) throws IOException {
        if (this.path != null) {
            this.os.close();
            File current = new File(this.path);
            String fname = current.getName();
            int inx = fname.lastIndexOf(".");
            if (inx > 0) {
                String nam = fname.substring(0, inx);
                String ext = fname.substring(inx + 1);
                // E.g. "server.log" with id "_2" becomes "server_2.log"; a name with no dot, or
                // whose only dot is its first character, gets the id added at the end.
                current.renameTo(new File(current.getParentFile(), nam + id + "." + ext));
            } else {
                current.renameTo(new File(current.getParentFile(), fname + id));
            }

            this.setup();
        }

    }

    @Override
    public synchronized void write(int b) throws IOException {
        // Raw writes carry no date stamp and no line separator.
        this.os.write(b);
        this.os.flush();
    }

    @Override
    public synchronized void write(byte[] b) throws IOException {
        this.os.write(b);
        this.os.flush();
    }

    public void write(String msg) {
        this.writeBytes(EncUtil.getLogBytes(msg));
    }

    public synchronized void writeBytes(byte[] msg) {
        try {
            this.os.write(this.dateStamp());
            this.os.write(EncUtil.getLogBytes(" "));
            this.os.write(msg);
            this.os.write(nl);
            this.os.flush();
        } catch (Exception e) {
            // Failures are sent to Server.logError and not thrown, so callers of write(String)
            // never see an IOException.
            Server.logError(e);
        }

    }

    @Override
    public void close() {
        this.write("---( End )---");
        LogManager.removeLogFile(this);

        try {
            this.os.close();
        } catch (Exception e) {
            JournalLogger.log(9998, 48, e);
        }

    }

    @Override
    public void flush() throws IOException {
        this.os.flush();
    }

    private byte[] dateStamp() {
        if (this.gDateFormat != null) {
            return EncUtil.getLogBytes(DateTimeDT.currentDate(this.gDateFormat, null));
        } else {
            Long now = System.currentTimeMillis();
            // Milliseconds here are in decimal, not hex.
            return EncUtil.getLogBytes(now.toString());
        }
    }

    static final byte[] chars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};

    public static final byte[] longToBytes(long l) {
        byte[] b = new byte[16];
        int pos = 16;
        int radix = 16;
        long mask = (long) (radix - 1);

        // Each step maps the low 4 bits through the table and fills from the right; the unsigned
        // shift brings a negative value to zero after 16 steps.
        do {
            --pos;
            b[pos] = chars[(int) (l & mask)];
            l >>>= 4;
        } while (l != 0L);

        // The leading positions left over get a fixed fill byte, so the result is always 16 bytes.
        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }

    public static final byte[] intToBytes(int i) {
        byte[] b = new byte[8];
        int pos = 8;
        int radix = 16;
        int mask = radix - 1;

        do {
            --pos;
            b[pos] = chars[i & mask];
            i >>>= 4;
        } while (i != 0);

        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }

    public static final byte[] shortToBytes(short s) {
        // The mask stops sign extension; without it a negative short would need eight digits and
        // overrun the four-slot array.
        int i = s & 0xffff;
        byte[] b = new byte[4];
        int pos = 4;
        int radix = 16;
        int mask = radix - 1;

        do {
            --pos;
            b[pos] = chars[i & mask];
            i >>>= 4;
        } while (i != 0);

        while (pos > 0) {
            --pos;
            b[pos] = 48;
        }

        return b;
    }
}
