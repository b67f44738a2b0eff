/*
 * Lets an outside process stop the server by deleting a marker file. The constructor watches the
 * home directory's bin folder for deletions and init creates bin/.lock. Once the thread is
 * started, run blocks until a deletion of .lock is reported, then waits for startup and shuts the
 * server down. completeShutdown then writes bin/.shutdown, but only if run saw that deletion;
 * cancelService stops watching and removes .lock.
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

public class ShutdownWatcher extends Thread {

    private WatchService watchService; 
    private final String LOCK_FILE_NAME = ".lock";
    private final String PROCESS_COMPLETE_FILE_NAME = ".shutdown";
    private File dirToWatch;
    private File lockFile;
    private WatchKey registeredWatchKey;
    private boolean lockFileDeleteDetected;

    public ShutdownWatcher(String homeDir) throws IOException {
        dirToWatch = new File(homeDir, "bin");
        lockFile = new File(dirToWatch, LOCK_FILE_NAME);
        Path p = dirToWatch.toPath();
        this.watchService = FileSystems.getDefault().newWatchService();

        //register to detect ENTRY_DELETE events. 
        this.registeredWatchKey = p.register(watchService, StandardWatchEventKinds.ENTRY_DELETE);
    }

    public File getLockFile(){
        return this.lockFile;
    }

    public void init() throws IOException{
        //create a new .lock file
        lockFile.createNewFile();
    }

    public void completeShutdown() throws IOException{
        if(lockFileDeleteDetected){
            //create the .shutdown file to signal that shutdown has completed
            File processComplete = new File(dirToWatch, PROCESS_COMPLETE_FILE_NAME);
            processComplete.createNewFile();
        }
    }

    @Override
    public void run() {
        boolean lockFileDeleted = false;
        while (!lockFileDeleted) {
            WatchKey key = null;
            try {
                // take blocks until events arrive; an interrupt is ignored and waiting resumes,
                // while closing the service in cancelService ends the loop without any shutdown.
                key = watchService.take();
            } catch (InterruptedException e) {
                continue;
            } catch (ClosedWatchServiceException e) {
                break;
            }
            // Only a deletion named .lock ends the loop; deletions of other files in bin are
            // ignored and watching continues.
            for (WatchEvent<?> event : key.pollEvents()) {
                Path name = (Path) event.context();
                if(name.toString().equals(LOCK_FILE_NAME)){
                    //graceful kill signal has been sent...initiate cleanup
                    lockFileDeleted = true;
                    break;
                }
            }
            //reset the key before endless looping the file watch service.
            registeredWatchKey.reset();
        }

        //the lock file was deleted, so shut the server down
        if(lockFileDeleted){
            // Read by completeShutdown; it is set before shutdown starts so that a later
            // completeShutdown call writes .shutdown.
            lockFileDeleteDetected = true;
            Server.waitForStartup();
            Server.shutdown(".lock deleted.");
        }
    }

    public void cancelService(){
        //cancel the registered watch key
        registeredWatchKey.cancel();
        try {
            // The service is closed before .lock is deleted, so this deletion is never reported to
            // run as a shutdown signal.
            watchService.close();
        } catch (Throwable t) {
        }
        if(lockFile.exists()) {
            lockFile.delete();
        }
    }
}
