package com.wm.app.b2b.server.wss.mtomstreaming;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.invoke.ServiceCompletionImpl;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.axiom.attachments.lifecycle.impl.FileAccessor;
import org.apache.axiom.attachments.lifecycle.impl.LifecycleManagerImpl;

/**
 * It records the MTOM attachment files of each invocation and deletes them on a single background
 * thread through a blocking queue.
 */
public class MTOMCachedFilesManager extends LifecycleManagerImpl {

  private static MTOMCachedFilesManager manager = null;
  private MTOMCachedFilesListener      listener = null; 

  private BlockingQueue<File>          cachedFilesQueue = null;
  private ExecutorService              cleanupManager = null;
  /**
   * This field is not volatile. Stopping relies on the deleter thread seeing a change made with
   * setRunning.
   */
  private boolean                      isRunning = true; 
  private MTOMCachedFilesManager() {
    listener = new MTOMCachedFilesListener();
    cachedFilesQueue = new LinkedBlockingQueue<File>();
    cleanupManager = Executors.newSingleThreadExecutor();
    // The deleter thread starts before the leftover files are queued. It blocks on take() until a
    // file arrives.
    cleanupManager.execute(new CachedFilesDeleter());

    // get files left from last time
    removeExistingCachedFiles();
  }

  public static MTOMCachedFilesManager current() {
    // The singleton is created lazily without synchronization. Concurrent first calls could each
    // build a manager and each start its own deleter thread.
    if (manager == null) {
      manager = new MTOMCachedFilesManager();
    }
    return manager;
  }

  public FileAccessor create(String attachmentDir) throws IOException {
    FileAccessor accessor = super.create(attachmentDir);

    try {
      // The listener is added again on every create call.
      ServiceCompletionImpl.getInstance().addListener(listener);
      putCachedFilesToInvokeState(accessor);
    } catch (ServerException e) {
      // only logged - the file just won't be recorded in the invoke state for cleanup
      JournalLogger.logError(9998, 88, e);
    }

    return accessor;
  }

  /*
   * This method is used to delete the MTOM caches which are leftover from
   * previous server working sessions. Note the caches from this working session
   * are not added to the deletion queue here, they are recorded in the invoke
   * state and queued later by deleteCachedFiles.
   */
  private void removeExistingCachedFiles() {
    String cachedFilesLocation = Config.getProperty(
        WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE,
        WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY);
    File f = new File(cachedFilesLocation);
    if (f.exists() && f.isDirectory()) {
      // Every entry in the cache directory is queued for deletion. If listFiles returns null,
      // addAll throws.
      cachedFilesQueue.addAll(Arrays.asList(f.listFiles()));
    }
  }
  
  private void putCachedFilesToInvokeState(FileAccessor accessor) {
    putCachedFilesToInvokeState(Arrays.asList(accessor.getFile()));
  }
  
  public static void putCachedFilesToInvokeState(Collection<File> cachedFiles) {
    if (cachedFiles == null || cachedFiles.isEmpty()) {
      return;
    }
    
    // Without a current invoke state, the files are not recorded anywhere.
    InvokeState state = InvokeState.getCurrentState();
    if (state != null) {
      @SuppressWarnings("unchecked")
      Collection<File> cachedFileInState = (Collection<File>) state.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
      if (cachedFileInState == null) {
        cachedFileInState = new HashSet<File>();
        state.setPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY, cachedFileInState);
      }
      cachedFileInState.addAll(cachedFiles);
    }    
  }
  /**
   * Adds the cached files recorded in the current invoke state to the deletion queue,
   * where they are deleted by CachedFilesDeleter.
   *  
   * @param forcedCheck queue the files even when the invoke state does not ask for
   * cleaning up MTOM cached files
   */
  public void deleteCachedFiles(boolean forcedCheck) {
    InvokeState currentState = InvokeState.getCurrentState();
    if (currentState == null) {
      return;
    }

    // Files are queued only when forced or when the invoke state asks for cleanup. They stay
    // recorded in the state either way.
    if (forcedCheck || currentState.cleanUpMTOMCachedFiles()) {
      @SuppressWarnings("unchecked")
      Collection<File> cachedFileInState = (Collection<File>) currentState.getPrivateData(WSConstants.MTOM_STREAMING_CACHED_FILES_KEY);
      if (cachedFileInState != null && cachedFileInState.size() > 0) {
        cachedFilesQueue.addAll(cachedFileInState);
      }
    }
  }

  class CachedFilesDeleter implements Runnable {
    public void run() {
      // take() blocks. After setRunning(false), the loop ends only once one more file has been
      // taken.
      while (isRunning()) {
        try {
          delete(cachedFilesQueue.take());
        } catch (Throwable t) {
          JournalLogger.logError(9998, 88, t);
        }
      }

      // before completely shutdown we need clean left file in queue
      for (File oneFile : cachedFilesQueue) {
        try {
          delete(oneFile);
        } catch (IOException e) {
          JournalLogger.logError(9998, 88, e);
        }
      }
    }
  }

  public boolean isRunning() {
    return isRunning;
  }

  public void setRunning(boolean isRunning) {
    this.isRunning = isRunning;
  }

  @Override
  public void delete(File file) throws IOException {
    if (file == null || !file.exists()) {
      return;
    }
    // if delete doesn't work, wait 5 seconds and queue the file again
    if (!file.delete() && isRunning()) {
      try {
        Thread.sleep(5000);
      } catch (InterruptedException e) {
        // ignore
      }
      cachedFilesQueue.add(file);
    }
  }
}
