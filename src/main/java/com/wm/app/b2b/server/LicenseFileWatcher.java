/*
 * Watches the config folder under the given home directory and, whenever licenseKey.xml there is
 * modified, passes that file's absolute path to Server.updateKey. The constructor registers the
 * folder for modify events only. run blocks on the watch service until a batch arrives, and exits
 * once cancelService closes the service.
 */
package com.wm.app.b2b.server;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;

public class LicenseFileWatcher extends Thread {
	private WatchService watchService;
	private final String LIC_FILE_NAME = "licenseKey.xml";
	private File dirToWatch;
	private File licenseFile;
	private WatchKey registeredWatchKey;

	public LicenseFileWatcher(String homeDir) throws IOException {
		dirToWatch = new File(homeDir, "config");
    licenseFile = new File(dirToWatch, LIC_FILE_NAME);

		Path p = dirToWatch.toPath();
		
		
		watchService = FileSystems.getDefault().newWatchService();
		// This is the only key registered, so it is the key that take() returns in run.
		registeredWatchKey = p.register(watchService, StandardWatchEventKinds.ENTRY_MODIFY);
	}

	@Override
	public void run() {
		
		while (true) {

			WatchKey watchKey = null;

			try {
				watchKey = watchService.take();
			} catch (InterruptedException ex) {
				//exception only thrown from WatchService.take()
				continue;
			} catch(ClosedWatchServiceException ex) {
				// Closing the service in cancelService wakes the blocked take() here and ends the
				// thread.
				break;
			}

			for (WatchEvent<?> event : watchKey.pollEvents()) {
				
				WatchEvent.Kind<?> kind = event.kind();
				Path name = (Path) event.context();
				
				// The event context is the file name relative to the watched folder, so it is
				// compared with the bare name.
				if (kind == StandardWatchEventKinds.ENTRY_MODIFY && name.toString().equals(LIC_FILE_NAME)) {
					Server.updateKey(false, licenseFile.getAbsolutePath());
					break; // one update per batch of events is enough
				}
			}

			registeredWatchKey.reset(); //always reset so we can receive future notifications
		}
	}

	public void cancelService() {
		registeredWatchKey.cancel();
		try {
			watchService.close();
		} catch(Throwable t) {} //ignore failures while closing the watch service
	}

}
