/*
 * Background thread that tries every 30 seconds to open the given file for append, and stops once
 * an open succeeds. It reports the result through getStatus, which the log writer checks before
 * retrying its own open.
 */
package com.wm.app.b2b.server.ssllog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilePoller extends Thread {
    private File fileToPoll;

    /**
     * Volatile so the writer thread sees the result this thread sets.
     */
    private volatile boolean success;

    @Override
    public void run() {
	FileOutputStream fos = null;
	while (true) {
	    try {
		if (success) {
		    return;
		}
		Thread.sleep(30000);
		fos = new FileOutputStream(fileToPoll.getCanonicalPath(), true);
		success = true;
	    } catch (InterruptedException iex) {
		return;
	    } catch (FileNotFoundException e) {
		success = false;
	    } catch (IOException e) {
		success = false;
	    } finally {
		if (fos != null) {
		    try {
			fos.close();
		    } catch (IOException e) {
		    }
		}
	    }
	}

    }

    public FilePoller(File fileToPoll) {
	super("SSL log file poller");
	this.fileToPoll = fileToPoll;
    }

    public boolean getStatus() {
	return success;
    }
}
