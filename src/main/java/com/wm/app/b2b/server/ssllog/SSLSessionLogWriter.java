/*
 * Asynchronous log writer. Callers queue formatted lines through log, and this thread takes them
 * one at a time and writes them to the file, the console, or both. The file is opened lazily and
 * reopened after an error. While opening fails, a FilePoller retries in the background and
 * messages go to the console. When the byte count reaches the limit, the file is renamed with a
 * timestamp and a fresh one is opened. Interrupting the thread drains the queue into the file
 * before closing it.
 */
package com.wm.app.b2b.server.ssllog;

import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class SSLSessionLogWriter extends Thread {

    private Writer writer;

    /**
     * Bytes in the current file, seeded from its existing length whenever it is opened.
     */
    private long totalMsgSize;

    private LoggingDestination destination;

    private long maxFileSize;

    private File logFile;

    private String dateFormat;

    private BlockingQueue<String> queue;

    private volatile boolean running;

    private FilePoller poller;

    private boolean includeTimeStamp;

    /**
     * True while the file can't be opened, so the error is logged and a poller started only once
     * per outage.
     */
    private boolean connectionErrorLogged = false;

    private final String ls = System.getProperty("line.separator");

    public SSLSessionLogWriter(File logFile, LoggingDestination destination,
	    long maxFileSize, boolean includeTimeStamp) throws IOException {
	super("SSL Log Writer");
	this.totalMsgSize = 0;
	this.queue = new LinkedBlockingQueue<String>();
	this.logFile = logFile;
	this.destination = destination;
	this.maxFileSize = maxFileSize;
	this.dateFormat = Config.getProperty("yyyy-MM-dd HH:mm:ss z",
		"watt.server.dateStampFmt");
	setupLogFile();
	this.running = true;
	this.includeTimeStamp = includeTimeStamp;
    }

    /**
     * Formats on the caller's thread and queues the line. If the queue refuses it, the line goes
     * to the journal instead, and also to the console for FILE_AND_CONSOLE.
     */
    public void log(String message) {
	if (running) {
	    message = prepareLogMsg(message);
	    boolean offered = queue.offer(message);
	    if (!offered) {
		if (destination == LoggingDestination.FILE_AND_CONSOLE) {
		    System.out.println(message);
		}
		JournalLogger.logError(14, 48, message);
	    }
	}
    }

    @Override
    public void run() {
	while (true) {
	    String message = null;
	    try {
		if (Thread.interrupted()) {
		    break;
		}
		message = queue.take();
		// Called before every write because an error leaves writer null. It returns at once if a
		// writer exists, and skips reopening until the poller has succeeded.
		setupLogFile();
		if (writer == null) {
		    // With no usable file the message is printed whatever the destination, so it is not
		    // dropped.
		    System.out.println(message);
		    continue;
		}
		writeMessage(message);
	    } catch (InterruptedException iex) {
		break;
	    } catch (Exception e) {
		StringWriter sw = stackTraceToString(e);
		JournalLogger.logError(13, 48, sw.toString());
		if (message != null) {
		    System.out.println(message);
		}
		// A null writer makes the next pass try to reopen the file.
		writer = null;
	    }
	}
	// Cleared before close so log stops queueing while the remaining lines are drained.
	running = false;
	close();
    }

    public StringWriter stackTraceToString(Exception e) {
	StringWriter sw = new StringWriter();
	PrintWriter pw = new PrintWriter(sw);
	e.printStackTrace(pw);
	return sw;
    }

    private void writeMessage(String message) throws InterruptedException,
	    IOException {
	if (destination == LoggingDestination.FILE_AND_CONSOLE
		|| destination == LoggingDestination.FILE_ONLY) {
	    // Checked before writing, so a file can pass the limit by one message. With a
	    // 10,485,760-byte limit and 10,485,700 bytes written, a 200-byte line is still appended,
	    // and the next one triggers rotation.
	    if (totalMsgSize >= maxFileSize) {
		rotate();
	    }
	    write(message);
	    totalMsgSize = totalMsgSize + message.getBytes().length;
	}
	if (destination == LoggingDestination.FILE_AND_CONSOLE) {
	    System.out.println(message);
	}
    }

    public void close() {
	if (writer != null) {
	    try {
		while (!queue.isEmpty()) {
		    writeMessage(queue.take());
		}
		writer.close();
	    } catch (Exception ee) {
		Server.logError(ee);
	    }
	}
    }

    private void setupLogFile() throws IOException {
	if (writer != null) {
	    return;
	}
	// After a failure, retry only once the poller has opened the file.
	if (connectionErrorLogged && poller != null && !poller.getStatus()) {
	    return;
	}
	try {
	    totalMsgSize = getFileSize();
	    FileOutputStream fos = new FileOutputStream(
		    logFile.getCanonicalPath(), true);
	    writer = new OutputStreamWriter(fos, "UTF8");
	    if (connectionErrorLogged) {
		// this mean now the connection error has been fixed
		connectionErrorLogged = false;
		JournalLogger.logInfo(18, 48, logFile);
		poller = null;
	    }
	} catch (Exception e) {
	    // Only the first failure logs and starts the daemon poller. Later failures just leave
	    // writer null.
	    if (!connectionErrorLogged) {
		StringWriter sw = stackTraceToString(e);
		JournalLogger.logError(17, 48, new Object[] { logFile,
			sw.toString() });

		poller = new FilePoller(logFile);
		poller.setDaemon(true);
		poller.start();
	    }
	    connectionErrorLogged = true;
	    if (writer != null) {
		try {
		    writer.close();
		} catch (Exception e2) {
		    // swallow the exception
		}
	    }
	    writer = null;
	}
    }

    /**
     * Builds one line: an optional date stamp and a space, the message, then the platform line
     * separator.
     */
    private String prepareLogMsg(String message) {
	StringBuilder builder = new StringBuilder();
	if (includeTimeStamp) {
	    builder.append(dateStamp());
	    builder.append(' ');
	}
	builder.append(message);
	builder.append(ls);
	return builder.toString();
    }

    /**
     * Closes the file and renames it to name_yyyyMMdd_HHmmss.ext. It then reopens the original
     * path through setupLogFile, which reseeds totalMsgSize from the new file.
     */
    private void rotate() throws IOException {
	if (logFile != null) {
	    writer.close();
	    writer = null;
	    String path = logFile.getCanonicalPath();
	    File currentFile = new File(path);
	    String fileName = currentFile.getName();
	    int dot = fileName.lastIndexOf(".");
	    String timeStamp = getTimestamp();
	    // Requiring dot > 0 keeps a leading dot, as in ".log", part of the name.
	    if (dot > 0) {
		String name = fileName.substring(0, dot);
		String extension = fileName.substring(dot + 1);
		currentFile.renameTo(new File(new File(currentFile.getParent()),
			name + "_" + timeStamp + "." + extension));
	    } else {
		currentFile.renameTo(new File(new File(currentFile.getParent()),
			fileName + "_" + timeStamp));
	    }
	    setupLogFile();
	}
    }

    private void write(String msg) throws IOException {
	// Flushed per message so each line reaches the file immediately.
	writer.write(msg.toCharArray(), 0, msg.length());
	writer.flush();
    }

    private char[] dateStamp() {
	if (dateFormat != null) {
	    String s = DateTimeDT.currentDate(dateFormat, null);
	    char[] ca = new char[s.length()];
	    s.getChars(0, ca.length, ca, 0);
	    return ca;
	}
	return LogWriter.longToChars(System.currentTimeMillis());
    }

    private long getFileSize() {
	long size = 0;
	String path = logFile.getPath();
	if (path != null) {
	    File file = new File(path);
	    if (file.exists()) {
		size = file.length();
	    }
	}
	return size;
    }

    private String getTimestamp() {
	Calendar cal = Calendar.getInstance();
	// Calendar months are zero-based, hence the +1.
	String dtstamp = cal.get(Calendar.YEAR) + getPadNum(cal.get(Calendar.MONTH) + 1) + getPadNum(cal.get(Calendar.DAY_OF_MONTH))
		+ "_" + getPadNum(cal.get(Calendar.HOUR_OF_DAY)) + getPadNum(cal.get(Calendar.MINUTE)) + getPadNum(cal.get(Calendar.SECOND));
	return dtstamp;
    }

    /**
     * Pads to two digits, e.g. 7 becomes "07" and 12 stays "12".
     */
    private String getPadNum(int num) {
	return num < 10 ? "0" + num : Integer.toString(num);
    }

    public boolean isRunning() {
	return running;
    }
}
