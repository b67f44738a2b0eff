package com.wm.app.b2b.server.diagnostic;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Helpers of the diagnostic data collectors.
 */
public class DiagUtil {

    private DiagUtil() {
    }

    /** The exception's stack trace as text. */
    public static String getStackTrace(Exception e) {
        if (e == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** A title with a line of '=' under it and a blank line. */
    public static void printHeader(PrintWriter w, String title) {
        w.println(title);
        w.println(repeat('=', title == null ? 0 : title.length()));
        w.println();
    }

    /** A section title with a line of '-' under it, after a blank line when asked. */
    public static void printSubHeader(PrintWriter w, String title, boolean blankLineBefore) {
        if (blankLineBefore) {
            w.println();
        }
        w.println(title);
        w.println(repeat('-', title == null ? 0 : title.length()));
    }

    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /** The text padded with blanks or cut to the column width. */
    public static String formatString(String s, int width) {
        String t = s == null ? "" : s;
        if (t.length() >= width) {
            return t.substring(0, Math.max(width - 1, 0)) + " ";
        }
        StringBuilder sb = new StringBuilder(width).append(t);
        while (sb.length() < width) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** A number padded with blanks or cut to the column width. */
    public static String formatString(int i, int width) {
        return formatString(String.valueOf(i), width);
    }

    /** true or false padded with blanks or cut to the column width. */
    public static String formatString(boolean b, int width) {
        return formatString(String.valueOf(b), width);
    }

    /** A time in milliseconds as "yyyy-MM-dd HH:mm:ss"; 0 or less as "-". */
    public static String formatDate(long millis) {
        return millis <= 0 ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /** Writes the collected text as the file of the name in the zip, or straight to the stream. */
    public static void write(boolean zip, OutputStream out, ByteArrayOutputStream baos, String fileName) throws IOException {
        if (zip) {
            ZipOutputStream z = (ZipOutputStream) out;
            z.putNextEntry(new ZipEntry(fileName));
            baos.writeTo(z);
            z.closeEntry();
        } else {
            baos.writeTo(out);
        }
    }

    /** Copies the input to the output with a buffer of the size. */
    public static void pipeStreams(InputStream in, OutputStream out, int bufferSize) throws IOException {
        byte[] buf = new byte[Math.max(bufferSize, 1024)];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
    }
}
