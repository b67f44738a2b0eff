package com.wm.app.b2b.server.mon.event;

import com.talrero.sc.logging.log4j2.message.JournalLogMessage;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.filter.JournalLogFilter;
import com.wm.app.log.JournalLogConsumer;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.impl.basic.BasicLogEntry;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.util.JournalLogger;
import com.wm.util.sync.SimpleQueue;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.message.Message;

/**
 * NAME
 *   ServerErrorLogHandler
 *
 * DESCRIPTION
 * Server Services may select to register for this service to gain additional information.
 * This thread only responds to server JournalEvents. 
 * <p>
 *  This file contains the ISM facility that process any exceptions as
 *  they are thrown within the Server scope.
 * <p>
 */

public class ServerErrorLogHandler implements JournalLogHandler {
	
  /**
   * Instance of the JournalLogManager. (passed from the JournalLog)
   */
  JournalLogManager _logMan;
  
  /**
   * Instance of the JournalLogConsumer.
   */
  JournalLogConsumer _logCon;

  /** 
   * used to control if we are attempting to send notifications
   */
  boolean _notifySent = false;
  
  ServerClassLoader _loader = null;
  
  SimpleQueue _queue;
  
  LogThread _logThread;
  
  int _destroyState = 0;
  
  boolean _dbg = false;
  
  boolean _isServerShuttingDown = false;
  
  JournalLogFilter _jlf;
  
  public ServerErrorLogHandler(JournalLogManager logMan){
    _logMan = logMan;
    _logCon = _logMan.createConsumer();
    setProductFilter();
    if (_dbg) {
      System.out.println("Default ServerErrorLogHandler filter: " + _logCon.getFilterProductIds());
    }
    _queue = new SimpleQueue();
    // The queue is capped at 16384 entries.
    _queue.setMax(16384);
    _logThread = new LogThread();
    _logThread.start();
    ((SCLogConsumer)_logCon).setListener(new SCLogListener() {

          // The listener runs on the logging caller's thread, so this path must return quickly.
          public void processEntry(Message inEvent, Level inLevel, String inLogger) {
              handleEntry(inEvent, inLevel);
          }
          
          
        });
  }
  
  void setProductFilter(){
	_jlf = JournalLogFilter.create();
    // The consumer level and product IDs are taken from the persisted JournalLogFilter, so the
    // filter file decides which entries reach this handler.
    _logCon.setFilterLevel(_jlf.getLevel());
	String[] productIds = _jlf.getProductIds();
	for(int i = 0;i<productIds.length;i++){
	  _logCon.addFilterProductId(productIds[i],_jlf.getMajorCodes(productIds[i]));
	}
  }

  /**
   * Allow filtering
   */
  public void clearFilterProductIds(){
    // Every ID is removed from both the consumer and the saved filter, through
    // removeFilterProductId.
    Hashtable productIds = getFilterProductIds();
    Enumeration en = productIds.keys();
    while(en.hasMoreElements()){
      java.lang.String productId = (java.lang.String) en.nextElement();
      removeFilterProductId(productId);
    }
  }
  
  /** 
   * Update the filter level to display
   * @see com.wm.app.log.JournalLogHandler#setFilterLevel(int)
   */
  public void setFilterLevel(int level){
  	// Same bound of 10 as ISMonEvtMgr.setJournalLogFilterLevel; larger values leave both the
  	// consumer and the filter unchanged.
  	if(level < 10) {
      _logCon.setFilterLevel(level);
      _jlf.setLevel(level);
    }
  }
  
  /**
   * Saves the current in memory representation of the filter
   * @throws Exception
   */
  public void saveFilterLevel() throws Exception {
    _jlf.save();
  }
  
  /**
   * @see com.wm.app.log.JournalLogHandler#addFilterProductId(String)
   */
  public void addFilterProductId(String prodId){
    _logCon.addFilterProductId(prodId);
  }
  
  /**
   * @see com.wm.app.log.JournalLogHandler#addFilterProductId(String, int[])
   */
  public void addFilterProductId(String prodId, int[] majors){
    _logCon.addFilterProductId(prodId, majors);
  }
  
  /**
   * Removes the filter on the produce ID. 
   * - executes the removeFilterProductId(String) method
   * @param prodId
   */
  public void removeFilterProductId(String prodId){
    _logCon.removeFilterProductId(prodId);
    _jlf.remove(prodId);
  }
  
  /**
   * Returns the integer representing the highest level currently being filtered
   * out.
   * @return int
   */
  public int getFilterLevel(){
    return _logCon.getFilterLevel();
  }

  /**
   * Returns the current filter product IDs
   * @return Hashtable containing the current product filters
   */
  public Hashtable getFilterProductIds(){
    return _logCon.getFilterProductIds();
  }
  
  public void destroy() {
    // a second destroy (a later shutdown in the same process, or finalize) finds the thread gone
    if (_logThread != null) {
      _logThread.shutdown();
      _logThread = null;
    }
    // Called once the thread has drained, so no entries are handed to the listener after shutdown.
    if (_logCon != null)
      _logCon.setListener(null);
  }
  
  /**
   * Called from the SC logger to process the log entry.
   * @param message
   * @param inLevel
   */
  private void handleEntry(Message message, org.apache.logging.log4j.Level inLevel) {
      if(message == null){
          return;
      }
      JournalLogMessage inEvent = null;
      
          inEvent = (JournalLogMessage)message;
          // The message key is "major.minor", for example "14.5", or just "minor" with the major
          // taken from the logger subcomponent. A non-numeric part throws NumberFormatException.
          StringTokenizer st = new StringTokenizer(inEvent.getMessageKey(), ".");
    int major = 0, minor = 0;
          boolean lookupByMajor = false;
    if (st.countTokens() == 2) { // <major>.<minor>
      major = Integer.parseInt(st.nextToken());
      minor = Integer.parseInt(st.nextToken());
              lookupByMajor = true;
          } else if (st.countTokens() == 1) { // <minor>
              inEvent.getLoggerSubComponent();
              major = Integer.parseInt(inEvent.getLoggerSubComponent());
              minor = Integer.parseInt(st.nextToken());
          }

          String prodId = inEvent.getLoggerComponent();
          int level = LevelTranslator.findISLevelCode(inLevel);
          
          // Entries that the filter rejects are dropped here before any further work.
          if(!_jlf.hasAccess(prodId, major, minor, level)){
              if (_dbg) {
                  System.out.println("JournalLogEntry was filtered out (prodId=" + prodId + ") (majorCode=" + major + ") (minorCode=" + minor + ")");
              }
              return;
          }
          handleEntry(new BasicLogEntry(null, prodId, major, minor, level, inEvent.getFormattedMessage(), inEvent.getParameters(), lookupByMajor));
  }
  
  /**
   * Called from the server to process the log entry.
   * @param entry
   */
  private synchronized void handleEntry(JournalLogEntry entry) {
    if (entry != null) {
      // Null entries are never queued, so a null in the queue can only be the shutdown wake-up
      // from LogThread.shutdown.
      _queue.enq(entry);
    }
  }
  
  private void handleEntry1(JournalLogEntry entry) {
    try {
      if (_isServerShuttingDown) {
        if (_dbg) {
          System.out.println("Dropping entry " +
                  entry.getMessage(null, null, null) + " because server is shutting down.");
        }
        return;
      }
      // A 14.5 entry during real server shutdown makes this the last entry forwarded; all later
      // entries are dropped.
      if (entry.getMajor() == 14 &&
              entry.getMinor() == 5 &&
              Server.isShuttingDown()) {
        _isServerShuttingDown = true;
      }
      // The class loader is refreshed when it has gone defunct, for example after it is replaced,
      // so message rendering uses a live loader.
      if (_loader == null || _loader.isDefunct()) {
        _loader = ServerClassLoader.getCurrent();
      }

      if (_dbg) {
        String msg = entry.getMessage(_loader,JournalLogger.getDateFormat());
        System.out.println("ServerErrorLogHandler.handleEntry1: "+ msg);
      }
      
      // whenever a server exception event has been registered
      // fire a server event service            
      if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.JournalEvent")) {
		  JournalEvent event = new JournalEvent(entry);
		  EventManager.sendEvent(event);
      }
      // A success resets the flag, so the next failure is reported again; repeated consecutive
      // failures report only once.
      _notifySent = false;
    } catch (Exception e) {
      if (!_notifySent) {
        _notifySent = true;
        _logCon.failureNotify(e);
      }
    }
  }
  
  private class LogThread extends Thread {
    volatile int _shutdownState = 0;
    
    LogThread() {
      setName("ISM Log Thread");
    }
    
    public void run() {
      // Entries wait in the queue until the server has started.
      Server.waitForStartup();
      Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
      while (true) {
        // Shutdown completes only after the queue has drained; setting the state to 2 releases the
        // wait in shutdown().
        if (_shutdownState == 1 && _queue.isEmpty()) {
          _shutdownState = 2;
          return;
        }
        JournalLogEntry entry = (JournalLogEntry)_queue.deq();
        if (_dbg) {
          System.out.println("ServerErrorLogHandler.LogThread: deq="+ entry);
        }
        if (entry != null) {
          handleEntry1(entry);
        }
      }
    }
    
    public void shutdown() {
      _shutdownState = 1;
      // The null entry wakes deq if the thread is blocked on an empty queue.
      _queue.enq(null);
      // Busy-waits until the run loop sees the empty queue.
      while (_shutdownState == 1) {
        Thread.yield();
      }
    }
  }
}
