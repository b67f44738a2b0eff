/*
 * Runs one background scheduler thread that asks ScheduleDB for the next due task, runs it through
 * that call, and then waits on a lock for the delay it returns. init() registers the quiesce
 * handler, initializes ScheduleDB and starts the thread, and shutdown() clears the running flag
 * the loop tests. The add, update and resume methods build or load a ScheduledTask, write it
 * through ScheduleDB and call wakeup() so the loop recomputes its wait at once. The static flags
 * gRunning and gPaused, the semaphore gSem and the instance lock gLock carry the state that
 * callers share with the loop thread.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cluster.CMException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.quiesce.framework.IS_STATUS;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.quiesce.handlers.SchedulerQuiesceHandler;
import com.wm.app.b2b.server.scheduler.resources.SchedBundle;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;

public class ScheduleManager
  implements Runnable
{
  /**
   * Null until init() builds it; wakeup() reads it to find the lock the loop thread waits on.
   */
  private static ScheduleManager gSingleton = null;
  /**
   * Volatile so the loop thread sees the false written by shutdown() on a later pass.
   */
  private static volatile boolean gRunning = false;
  /**
   * Set by pause(), and cleared by resume() and by the loop thread after its semaphore wait.
   */
  private static boolean gPaused = false;
  /**
   * Starts with zero permits, so the acquire in pauseUntilResumed() blocks until resume() releases
   * one.
   */
  private static Semaphore gSem = new Semaphore(0);
  private static String threadId;
  private static SchedulerQuiesceHandler schedulerQuiesceHandler = null;
  public static final int SCHED_DB_INVALID_TASK_ID = 2147483510;
  
  public static synchronized void init()
    throws Exception
  {
    // gRunning is set in the finally block even when init fails, so every later call returns here
    // once a thread has been started.
    if (gRunning)
    {
      return;
    }
    // The handler is created and registered before the database init, so it exists even when that
    // init throws.
    schedulerQuiesceHandler = new SchedulerQuiesceHandler();
    QuiesceModeManager.getInstance().registerHandler(schedulerQuiesceHandler);
    try
    {
      // a failed init is retried by the scheduler's thread; it is told here
      if (!ScheduleDB.init()) {
        JournalLogger.logCritical(SchedBundle.SCHEDULER_NOT_RUNNING, 137);
      }
    }
    catch (Exception e)
    {
      // The thread is still started by the finally block; pausing makes it wait for resume() once
      // its own retry of ScheduleDB.init succeeds.
      pause();
      JournalLogger.logCritical(SchedBundle.SCHEDULER_NOT_RUNNING, 137);
      throw e;
    }
    finally
    {
      // Runs on success, on a false result and on an exception, so the loop thread always starts
      // and keeps retrying the database init.
      gRunning = true;
      gSingleton = new ScheduleManager();
      threadId = ThreadManager.runTarget(gSingleton);
    }
    // During a quiesced start-up the scheduler's assets are quiesced at once; this step is skipped
    // when init threw.
    if ((QuiesceModeManager.getInstance().isQuiesceMode()) && (IS_STATUS.START_UP.equals(QuiesceModeManager.getInstance().getISStatus()))) {
      schedulerQuiesceHandler.quiesceAssets(IS_STATUS.START_UP);
    }
  }
  
  public static boolean isRunning()
  {
    return gRunning;
  }
  
  public static synchronized void shutdown()
  {
    if (!gRunning) {
      return;
    }
    // The loop ends at its next check of the flag, after any wait or task in progress finishes,
    // because no notify is sent here.
    gRunning = false;
    try
    {
      // On a cluster-aware server every task row is deleted before the other shutdown steps run.
      if (ClusterManager.isClusterAware()) {
        ScheduleDB.deleteAllTaskFromDb();
      }
      ScheduleDB.performShutdownTasks();
    }
    catch (Exception e)
    {
      // Errors are only logged; the scheduler still counts as stopped.
      Server.logError(e);
    }
  }
  
  protected static long maxWait = 60L;
  
  /**
   * Reads the property in seconds (default 60) and converts it to milliseconds; results of zero or
   * less, or of a day or more, fall back to 60000. Example: 120 gives 120000, 0 gives 60000.
   */
  public static long getMaxWait()
  {
    long l = 1000 * Config.getIntProperty(60, "watt.server.scheduler.maxWait");
    if ((l <= 0L) || (l >= 86400000L))
    {
      debug("ScheduleManager.getMaxWait(): Invalid watt.server.scheduler.maxWait value: " + l + " ms");
      
      l = 60000L;
    }
    return l;
  }
  
  public static int getThreadThrottle()
  {
    int throttle = Config.getIntProperty(75, "watt.server.scheduler.threadThrottle");
    int maxThreads = ThreadManager.getThreadPool().getMaxSize();
    // The product is divided as integers before rounding, so the fraction is dropped. Example: a
    // pool maximum of 75 with the default 75 gives 5625 / 100 = 56.
    return Math.round(maxThreads * throttle / 100);
  }
  
  public static boolean isPaused()
  {
    return gPaused;
  }
  
  /**
   * Takes effect only when the loop reaches its pause check; a task already running or a wait in
   * progress is not cut short.
   */
  public static void pause()
  {
    gSem.drainPermits();
    gPaused = true;
  }
  
  /**
   * The semaphore is always released, so a scheduler thread that saw the flag but has not yet
   * reached the wait still passes it. pause() drops any permit left over from an earlier resume.
   */
  public static void resume()
  {
    // A resume without a pause releases nothing, so at most one permit is added per pause.
    if (!gPaused) {
      return;
    }
    gPaused = false;
    gSem.release();
  }
  
  /**
   * Blocks the scheduler thread; an interrupt ends the wait as if resume() had been called.
   */
  private void pauseUntilResumed()
  {
    try
    {
      gSem.acquire();
    }
    catch (InterruptedException e) {}
    // Cleared here too, so an interrupted wait does not send the next pass straight back into the
    // wait.
    gPaused = false;
  }
  
  public void run()
  {
    debug("ScheduleManager.run(): waiting for server startup");
    String currentThreadName = Thread.currentThread().getName();
    // The suffix is removed again when the loop ends, restoring the name the thread started with.
    Thread.currentThread().setName(currentThreadName + " - Schedule Manager");
    // No task is run before the server has finished starting.
    Server.waitForStartup();
    debug("ScheduleManager.run(): server started, entering run loop");
    while (gRunning)
    {
      // While the database is not ready no task runs; init is retried every getMaxWait()
      // milliseconds, exceptions are logged and interrupts are ignored.
      while (!ScheduleDB.isSchedulerInitialized()) {
        try
        {
          Thread.sleep(getMaxWait());
          debug("ScheduleManager.run(): Trying to initialized ScheduleDB again");
          
          ScheduleDB.init();
        }
        catch (InterruptedException e) {}catch (Exception e)
        {
          Server.logError(e);
        }
      }
      // Checked once per pass, after the database is ready and before any task is run.
      if (gPaused) {
        pauseUntilResumed();
      }
      ScheduleDB.checkInvalidTasks();
      

      // The returned value is the wait in milliseconds before the next pass; zero or less starts
      // the next pass at once.
      long sleepTime = ScheduleDB.runNextTask();
      if (sleepTime > 0L) {
        try
        {
          // A timed wait on gLock rather than a sleep lets wakeup() end it early. Example: the
          // next task is due in 30000 ms, a task is added for now, notify ends the wait, and the
          // next pass runs it.
          synchronized (this.gLock)
          {
            this.gLock.wait(sleepTime);
          }
        }
        catch (InterruptedException e) {}
      }
    }
    Thread.currentThread().setName(currentThreadName);
  }
  
  /**
   * Before init() there is no scheduler thread to wake: a task added then is found when it starts.
   */
  public static void wakeup()
  {
    // Copied to a local so the null check and the lock use the same object.
    ScheduleManager singleton = gSingleton;
    if (singleton == null) {
      return;
    }
    synchronized (singleton.gLock)
    {
      // Wakes the loop thread if it is waiting; if it is not, the notify has no effect, and the
      // loop's next runNextTask call sees the change anyway.
      singleton.gLock.notify();
    }
  }
  
  /**
   * Monitor shared by run() and wakeup(); notify and wait need the same object.
   */
  private Object gLock = new Object();
  
  public static String addOneTimeTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long time, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask, int state)
    throws SQLException, IOException, ServiceException
  {
    // A fresh formatted id is generated here and returned to the caller once the task is stored.
    String taskID = UUID.generateFormatted();
    
    return addOneTimeTask(desc, svc, target, user, lateness, latenessAction, time, inputs, pinnable, pinnedNodes, isInternalTask, taskID, state);
  }
  
  public static String addOneTimeTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long time, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask, String taskID, int state)
    throws SQLException, IOException, ServiceException
  {
    // A lateness action of 1 is rejected for one-time tasks, here and in updateOneTimeTask, before
    // any task is built.
    if (latenessAction == 1) {
      throw new ServiceException("Invalid Option");
    }
    ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, latenessAction);
    
    task.setTime(new OneTime(time));
    task.setInputs(inputs);
    task.setUUID(taskID);
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    // A state of 0 leaves the state the ScheduledTask constructor gave it.
    if (state != 0) {
      task.setState(state);
    }
    // Stored before the wakeup so the woken loop reads the new task.
    ScheduleDB.stickTheTaskInTheDB(task);
    wakeup();
    
    return taskID;
  }
  
  /**
   * Copies user and internal tasks from the Derby connection to the JDBC connection, one task per
   * transaction, and returns how many were copied. Example: of five tasks, one fails to insert, so
   * its changes are rolled back on both sides and 4 is returned.
   */
  public static int migrateTasksToJDBC(boolean move)
    throws SQLException
  {
    int count = 0;
    Connection dConn = null;
    Connection jConn = null;
    try
    {
      dConn = ScheduleDB.getDerbyConnection(false);
      jConn = ScheduleDB.getConnection(false);
      
      ScheduledTask[] userTaskArray = ScheduleDB.getTasks(dConn, false);
      ScheduledTask[] internalTaskArray = ScheduleDB.getTasks(dConn, true);
      
      List<ScheduledTask> userTasks = Arrays.asList(userTaskArray);
      List<ScheduledTask> internalTasks = Arrays.asList(internalTaskArray);
      
      List<ScheduledTask> allTasks = new ArrayList();
      allTasks.addAll(userTasks);
      allTasks.addAll(internalTasks);
      
      for (ScheduledTask task : allTasks)
      {
        // The old id is kept because the Derby row is deleted by it after the task takes a new id.
        String uuid = task.getUUID();
        
        task.setUUID();
        // A task copied in state 1 is stored in state 0.
        if (task.getState() == 1) {
          task.setState(0);
        }
        try
        {
          ScheduleDB.stickTheTaskInTheDB(task, jConn);
          if (move)
          {
            PreparedStatement pstmt = dConn.prepareStatement("DELETE FROM IS_USER_TASKS WHERE UUID = ?");
            pstmt.setString(1, uuid);
            pstmt.execute();
            pstmt.close();
          }
          // The JDBC insert and the Derby delete are committed per task, so a later failure does
          // not undo tasks already moved.
          jConn.commit();
          dConn.commit();
          count++;
        }
        catch (Exception ex)
        {
          dConn.rollback();
          jConn.rollback();
        }
      }
    }
    catch (SQLException ex)
    {
      // On failure the JDBC connection is removed instead of released, and nulled so the finally
      // block does not release it as well.
      ScheduleDB.removeConnection(jConn);
      jConn = null;
      if (dConn != null) {
        dConn.close();
      }
      JournalLogger.logError(SchedBundle.SCHED_DB_E_EXCEPTION, 137, ex.getMessage());
      
      Server.logError(ex);
      throw ex;
    }
    finally
    {
      if (jConn != null) {
        ScheduleDB.releaseConnection(jConn);
      }
      if (dConn != null) {
        dConn.close();
      }
    }
    return count;
  }
  
  public static String addRepeatingTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long interval, boolean runFromEnd, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask, int state)
    throws SQLException, IOException, ServiceException
  {
    String uuid = UUID.generateFormatted();
    
    addRepeatingTask(desc, svc, target, user, lateness, latenessAction, interval, runFromEnd, start, end, inputs, pinnable, pinnedNodes, uuid, isInternalTask, state);
    
    return uuid;
  }
  
  public static String addRepeatingTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long interval, boolean runFromEnd, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, String taskid, boolean isInternalTask, int state)
    throws SQLException, IOException, ServiceException
  {
    ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, latenessAction);
    

    task.setTime(new Simple(interval, runFromEnd, start, end));
    // When the first interval already ended before now, the next run is moved forward. Example:
    // start one hour ago with a ten-minute interval, so start plus interval is in the past and
    // updateNextRun() is called.
    if (start + interval < System.currentTimeMillis()) {
      task.updateNextRun();
    }
    task.setInputs(inputs);
    
    // The returned id comes from setUUID rather than from the argument.
    String uuid = task.setUUID(taskid);
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    if (state != 0) {
      task.setState(state);
    }
    ScheduleDB.stickTheTaskInTheDB(task);
    wakeup();
    return uuid;
  }
  
  public static String addComplexTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask, boolean runFromEnd, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask, int state)
    throws SQLException, IOException, ServiceException
  {
    String taskID = UUID.generateFormatted();
    return addComplexTask(desc, svc, target, user, lateness, latenessAction, minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, runFromEnd, start, end, inputs, pinnable, pinnedNodes, isInternalTask, taskID, state);
  }
  
  public static String addComplexTask(String desc, String svc, String target, String user, long lateness, int latenessAction, long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask, boolean runFromEnd, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask, String taskID, int state)
    throws SQLException, IOException, ServiceException
  {
    ScheduledTask task = new ScheduledTask(desc, svc, target, user, lateness, latenessAction);
    

    // The five masks and the runFromEnd, start and end values are passed to Mask unchanged.
    task.setTime(new Mask(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, runFromEnd, start, end));
    
    task.setInputs(inputs);
    task.setUUID(taskID);
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    if (state != 0) {
      task.setState(state);
    }
    ScheduleDB.stickTheTaskInTheDB(task);
    wakeup();
    return taskID;
  }
  
  public static void updateOneTimeTask(String uuid, String desc, String svc, String target, String user, long lateness, int latenessAction, long time, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask)
    throws SQLException, IOException, ServiceException
  {
    if (latenessAction == 1) {
      throw new ServiceException("Invalid Option");
    }
    // The stored task is loaded and changed in place, so its id is kept.
    ScheduledTask task = getTask(uuid);
    
    task.update(desc, svc, target, user, lateness, latenessAction);
    
    task.setInputs(inputs);
    task.setTime(new OneTime(time));
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    
    // Only the fields set above are changed; the stored state is not reset here.
    ScheduleDB.updateTheTaskInTheDB(task);
    wakeup();
  }
  
  public static void updateRepeatingTask(String uuid, String desc, String svc, String target, String user, long lateness, int latenessAction, long interval, boolean rfe, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask)
    throws SQLException, IOException, ServiceException
  {
    ScheduledTask task = getTask(uuid);
    task.update(desc, svc, target, user, lateness, latenessAction);
    
    task.setTime(new Simple(interval, rfe, start, end));
    task.setInputs(inputs);
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    
    ScheduleDB.updateTheTaskInTheDB(task);
    wakeup();
  }
  
  public static void updateComplexTask(String uuid, String desc, String svc, String target, String user, long lateness, int latenessAction, long minuteMask, int hourMask, int dayOfMonthMask, int dayOfWeekMask, int monthMask, boolean rfe, long start, long end, IData inputs, boolean pinnable, String[] pinnedNodes, boolean isInternalTask)
    throws SQLException, IOException, ServiceException
  {
    ScheduledTask task = getTask(uuid);
    
    task.update(desc, svc, target, user, lateness, latenessAction);
    
    task.setTime(new Mask(minuteMask, hourMask, dayOfMonthMask, dayOfWeekMask, monthMask, rfe, start, end));
    
    task.setInputs(inputs);
    task.setPinnable(pinnable);
    task.setPinnedNodes(pinnedNodes);
    task.setInternalTask(isInternalTask);
    
    ScheduleDB.updateTheTaskInTheDB(task);
    wakeup();
  }
  
  /**
   * Returns false without deleting when the task does not exist or is already in state 3;
   * otherwise returns the result of the delete.
   */
  public static boolean cancelTask(String uuid)
    throws SQLException
  {
    ScheduledTask task = getTask(uuid);
    if ((task == null) || (task.getState() == 3)) {
      return false;
    }
    boolean deleteResult = ScheduleDB.deleteTaskFromDb(uuid);
    if (QuiesceModeManager.getInstance().isQuiesceMode()) {
      // In quiesce mode the handler also drops its record of the task, by id and by its reference
      // id.
      schedulerQuiesceHandler.removeAsset(uuid, task.getUUIDRef());
    }
    return deleteResult;
  }
  
  public static boolean suspendTask(String uuid)
    throws SQLException
  {
    ScheduledTask task = getTask(uuid);
    // Tasks that are missing or already in state 2 or 3 are left alone and false is returned.
    if ((task == null) || (task.getState() == 2) || (task.getState() == 3)) {
      return false;
    }
    ScheduleDB.setTaskStatusInDB(uuid, 2);
    if (QuiesceModeManager.getInstance().isQuiesceMode()) {
      schedulerQuiesceHandler.suspendTaskQuiesceMode(uuid);
    }
    return true;
  }
  
  /**
   * Only tasks whose target is "$any" are changed; any other target returns false. The stored and
   * new nodes are merged through a set, so duplicates collapse. Example: stored {a, b} plus {b, c}
   * stores {a, b, c}, in no fixed order.
   */
  public static boolean pinTaskOnNodes(String uuid, String[] nodes)
    throws SQLException
  {
    ScheduledTask task = getTask(uuid);
    
    boolean result = false;
    if (task.getTarget().equals("$any"))
    {
      String[] pinnedNodes = task.getPinnedNodes();
      Set<String> newPinnedNodes = new HashSet();
      if (pinnedNodes != null) {
        for (String pinnedNode : pinnedNodes) {
          newPinnedNodes.add(pinnedNode);
        }
      }
      if (nodes != null) {
        for (String node : nodes) {
          newPinnedNodes.add(node);
        }
      }
      int size = newPinnedNodes.size();
      
      // An empty set is stored as null rather than as an empty array.
      String[] newPinnedNodesArr = size == 0 ? null : newPinnedNodes.toArray(new String[size]);
      
      result = ScheduleDB.pinTaskOnNodes(uuid, newPinnedNodesArr);
    }
    return result;
  }
  
  /**
   * Keeps each stored node that is not in nodes. Example: stored {a, b, c} minus {b} stores {a,
   * c}; minus {a, b, c} stores null. A null nodes argument or no stored nodes leaves the task
   * unchanged and returns false.
   */
  public static boolean removePinnedNodeAgainstTask(String uuid, String[] nodes)
    throws SQLException
  {
    ScheduledTask task = getTask(uuid);
    
    boolean result = false;
    if (task.getTarget().equals("$any"))
    {
      ScheduledTask stask = getTask(uuid);
      String[] pinnedNodes = stask.getPinnedNodes();
      boolean removalNeeded = true;
      if (pinnedNodes != null)
      {
        Set<String> newPinnedNodes = new HashSet();
        for (String pinnedNode : pinnedNodes)
        {
          boolean found;
          if (nodes != null)
          {
            found = false;
            for (String node : nodes) {
              if (pinnedNode.equals(node))
              {
                found = true;
                break;
              }
            }
            if (!found) {
              newPinnedNodes.add(pinnedNode);
            }
          }
          else
          {
            // With no nodes given nothing is removed, so no write is made.
            removalNeeded = false;
          }
        }
        if (removalNeeded)
        {
          int lstSize = newPinnedNodes.size();
          
          String[] finalPinnedNodes = lstSize == 0 ? null : newPinnedNodes.toArray(new String[lstSize]);
          
          result = ScheduleDB.pinTaskOnNodes(uuid, finalPinnedNodes);
        }
      }
    }
    return result;
  }
  
  public static boolean convertPinnedTaskIntoNonPinned(String uuid)
    throws SQLException, ServiceException
  {
    boolean result = ScheduleDB.unpinTask(uuid);
    return result;
  }
  
  public static boolean resumeTask(String uuid)
    throws SQLException, IOException, ServiceException
  {
    // Returns false for a missing task or one already in state 0.
    ScheduledTask task = getTask(uuid);
    if ((task == null) || (task.getState() == 0)) {
      return false;
    }
    // When the quiesce handler reports the task as logically disabled the database row is left
    // unchanged, but the method still wakes the loop and returns true.
    if (schedulerQuiesceHandler.isLogigallyDisabled(uuid) == false)
    {
      // State 1 is set only when the task runs from end and names a non-blank node it runs on;
      // otherwise state 0.
      if ((!task.getRunFromEnd()) || (null == task.getRunningOn()) || (task.getRunningOn().trim().length() <= 0)) {
        task.setState(0);
      } else {
        task.setState(1);
      }
      // For types other than 1 and 2 the next run is always recomputed; for types 1 and 2 it is
      // recomputed only when it is not in the future.
      if ((task.getType() != 2) && (task.getType() != 1))
      {
        task.updateNextRun();
      }
      else
      {
        long now = System.currentTimeMillis();
        if (task.getNextRun() <= now) {
          task.updateNextRun();
        }
      }
      ScheduleDB.updateTheTaskInTheDB(task);
    }
    if (QuiesceModeManager.getInstance().isQuiesceMode()) {
      schedulerQuiesceHandler.resumeTaskQMLogicalPhysical(uuid);
    }
    wakeup();
    return true;
  }
  
  /**
   * Scans this server's tasks, including non-internal ones, and resumes each one owned by the
   * user, suspended in state 2, whose last error is exactly the removed-user or disabled-user
   * message for that user, provided the user is now enabled. Returns how many were resumed.
   */
  public static int enableAssociatedSchedulerWithUser(User u)
  {
    int totalSchedulerResumed = 0;
    boolean internalTasksOnly = false;boolean thisISOnly = true;
    try
    {
      ScheduledTask[] tasks = getTasks(internalTasksOnly, thisISOnly);
      if (tasks.length == 0) {
        return totalSchedulerResumed;
      }
      for (ScheduledTask task : tasks)
      {
        String userRemovedErrorMsg = ScheduleDB.formatMessage(SchedBundle.SCHED_DB_REMOVED_USER, new Object[] { u });
        
        String userDisabledErrorMsg = ScheduleDB.formatMessage(SchedBundle.SCHED_DB_DISABLED_USER, new Object[] { u });
        if ((task.getLastError() != null) && ((task.getLastError().equals(userRemovedErrorMsg)) || (task.getLastError().equals(userDisabledErrorMsg))))
        {
          if ((u.getName().equals(task.getUser())) && (task.getState() == 2) && (u.isEnabled()))
          {
            resumeTask(task.getUUID());
            totalSchedulerResumed++;
          }
        }
      }
    }
    catch (Exception e)
    {
      // Any failure stops the scan; the count of tasks resumed so far is still returned.
      Server.logError(e);
    }
    return totalSchedulerResumed;
  }
  
  /**
   * Changes only the given task object; no database write is made here.
   */
  public static boolean resumeTaskQuiesceMode(ScheduledTask task)
    throws ServiceException
  {
    if (task.getState() == 0) {
      return false;
    }
    task.updateNextRun();
    task.setState(0);
    wakeup();
    schedulerQuiesceHandler.resumeTaskQMLogical(task.getUUID());
    return true;
  }
  
  public static String[] getTaskIDs(boolean running, boolean internalTasksOnly)
    throws SQLException
  {
    return ScheduleDB.getTaskIDs(running, internalTasksOnly);
  }
  
  public static ScheduledTask[] getTasks(boolean internalTasksOnly, boolean thisISOnly)
    throws SQLException
  {
    return ScheduleDB.getTasks(internalTasksOnly, thisISOnly);
  }
  
  public static ScheduledTask getTask(String uuid)
    throws SQLException
  {
    return ScheduleDB.getTaskFromDB(uuid);
  }
  
  public static void debug(String s)
  {
    // The thread's hash code is prefixed so lines from different threads can be told apart.
    s = "Thread[" + Thread.currentThread().hashCode() + "] " + s;
    JournalLogger.log(SchedBundle.DEBUG, 137, 10, s);
  }
  
  public static void debug(Throwable t)
  {
    StringWriter sw = new StringWriter();
    PrintWriter wr = new PrintWriter(sw);
    t.printStackTrace(wr);
    
    debug(sw.toString());
  }
  
  public static boolean debugEnabled()
  {
    // Uses the same facility and level as debug(String), so callers can skip building messages
    // that would not be logged.
    return JournalLogger.isLogEnabled(137, 10);
  }
  
  public static String getNodeName()
    throws UnknownHostException, CMException
  {
    return ClusterManager.getLogicalServerName();
  }
  
  /**
   * Unlike getNodeName(), failures are logged and an empty string is returned instead of thrown.
   */
  public static String safeGetNodeName()
  {
    String name = null;
    try
    {
      name = ClusterManager.getLogicalServerName();
    }
    catch (Exception e)
    {
      name = "";
      Server.logError(e);
    }
    return name;
  }
  
  /**
   * Null until init() has run.
   */
  public static SchedulerQuiesceHandler getSchedulerQuiesceHandler()
  {
    return schedulerQuiesceHandler;
  }
}
