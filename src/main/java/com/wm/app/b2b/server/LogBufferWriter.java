/*
 * Keeps the 35 most recent log lines in a circular array while the parent writer still writes
 * every line to the file, so callers can read recent lines without opening the file. At
 * construction the ring is filled from the file's current lines. After that, each line written
 * through the char overloads is stored, with a date stamp when the writer stamps lines. getBuffer
 * copies the ring into a new 35-slot array, oldest first or newest first, and leaves unused slots
 * null.
 */
package com.wm.app.b2b.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogBufferWriter extends LogWriter {
    static final int MAX = 35;
    /**
     * gTop is the next slot to overwrite and gNum counts the stored lines up to 35, so once the
     * ring is full the slot at gTop holds the oldest line.
     */
    String[] gBuffer;
    int gTop;
    int gNum;

    LogBufferWriter(String path, boolean addStartEnd, boolean includeTimestamp, String header, boolean append)
            throws IOException {
        super(path, addStartEnd, includeTimestamp, header, append);
        // Replaces any array made while the parent constructor wrote its start marker; prebuffer
        // then reloads that marker from the file with the other lines.
        gBuffer = new String[35];
        gTop = 0;
        gNum = 0;
        this.prebuffer();
    }

    LogBufferWriter(String path, String encoding, boolean addStartEnd, boolean includeTimestamp, String header,
            boolean append) throws IOException {
        super(path, encoding, addStartEnd, includeTimestamp, header, append);
        gBuffer = new String[35];
        gTop = 0;
        gNum = 0;
        this.prebuffer();
    }

    public String[] getBuffer(boolean reverse) {
        String[] retval = new String[35];
        if (reverse) {
            int pos = (gTop - gNum + MAX) % MAX;

            // In the reverse case this starts reading at the oldest stored line; it fills from the
            // end so that the newest line lands at index
            // 0.
            for (int i = gNum - 1; i >= 0; --i) {
                retval[i] = gBuffer[pos];
                ++pos;
                if (pos >= 35) {
                    pos = 0;
                }
            }
        } else if (gNum == 35) {
            // Once full, the oldest line is at gTop; e.g. after 37 buffered lines gTop is 2, so
            // the copy reads slots 2..34 and then 0..1.
            int pos = gTop;

            for (int i = 0; i < gNum; ++i) {
                retval[i] = gBuffer[pos];
                ++pos;
                if (pos >= 35) {
                    pos = 0;
                }
            }
        } else {
            for (int i = 0; i < gNum; ++i) {
                retval[i] = gBuffer[i];
            }
        }

        return retval;
    }

    // Loads the existing lines of the log file into the ring buffer.
    private void prebuffer() throws IOException {
        File f = new File(this.path);
        try (BufferedReader br = new BufferedReader(new FileReader(f))) {
            for (String line = br.readLine(); line != null; line = br.readLine()) {
                // File lines are stored without a new stamp, and only the last 35 remain.
                this.buffer(line, false);
            }
        }

    }

    @Override
    public synchronized void write(String msg) {
        this.write(msg.toCharArray(), 0, msg.length());
    }

    @Override
    public synchronized void write(char[] msg) {
        this.write(msg, 0, msg.length);
    }

    @Override
    public synchronized void write(char[] msg, int off, int len) {
        // The buffered copy gets its own dateStamp call and always a space, so it can differ from
        // the stamp and separator written to the file; lines sent through the separator overloads
        // skip the buffer.
        this.buffer(new String(msg, off, len), this.includeTimestamp);
        super.write(msg, off, len);
    }

    public synchronized void buffer(String msg, boolean addTimestamp) {
        // The parent constructor's setup calls the overridden write before this class's fields are
        // assigned, so the array can still be null here.
        if (this.gBuffer == null) {
            this.gBuffer = new String[35];
        }

        if (addTimestamp) {
            msg = new String(super.dateStamp()) + " " + msg;
        }

        this.gBuffer[this.gTop] = msg;
        ++this.gTop;
        if (this.gTop >= 35) {
            this.gTop = 0;
        }

        if (this.gNum < 35) {
            ++this.gNum;
        }

    }
}
