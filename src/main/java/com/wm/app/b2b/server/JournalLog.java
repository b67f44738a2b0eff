package com.wm.app.b2b.server;

import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.log.JournalLogException;
import com.wm.app.log.JournalLogFactory;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogProducer;
import com.wm.app.log.impl.sc.SCLogUtil;
import com.wm.app.store.TransientStoreFactory;
import com.wm.driver.data.fs.FSDCheckData;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import org.apache.logging.log4j.Level;

public class JournalLog {

  /**
   * System property key for log manager type
   */
  private static final String PROP_LOG_MANAGER = "watt.debug.impl";
  private static final String LOG_MANAGER_DEFAULT = JournalLogFactory.MGR_TYPE_COMMON;

  /** the journal logger from the manager */
  private static JournalLogManager _logMan = null;
  private static JournalLogHandler _logHandler = null;
  
  private static String optLog = null;
  /**
   * Initial root level logger when IS starts
   * 
   */
  private static int initialLevel = Level.INFO.intLevel();
    
  /** Initialize Journal Logging */
  public static void init( String[] args ) {
    String optDebug = null;
    String systemId = "Integration Server";
    // An option given as the last argument, with no value after it, is ignored.
    for ( int i=0; i < args.length; i++) {
      if ( args[i].equalsIgnoreCase("-log")  && ( args.length > i + 1 )) {
        optLog   = args[++i];
      } else {
        if ( args[i].equalsIgnoreCase("-debug")  && ( args.length > i + 1 )) {
          optDebug = args[++i];
        }
      }
    }
    /* determine debug level */
    if ( optDebug == null) optDebug = System.getProperty("watt.debug.level", Level.INFO.toString());
    initialLevel = JournalLogger.getLogLevel(optDebug);

    /* determine where to log */
    if ( optLog == null ) {
      optLog = System.getProperty("watt.debug.logfile", "logs/server.log");
      File f = new File(optLog);
      // A relative log path is resolved against the server home directory. For example,
      // logs/server.log becomes <home>/logs/server.log.
      if ( !f.isAbsolute()) {
        f = new File(Server.getHomeDir(), optLog);
        optLog = f.getAbsolutePath();
      }
    }
    
    if ( optLog != null ) 
      if ( optLog.equalsIgnoreCase("none") || optLog.equals("-")) optLog = null;

    try {
      Properties props = new Properties();
      String type = System.getProperty(PROP_LOG_MANAGER, LOG_MANAGER_DEFAULT);
      
      if (JournalLogFactory.MGR_TYPE_BASIC.equals(type)) {
        props.setProperty(JournalLogFactory.MGR_TYPE, JournalLogFactory.MGR_TYPE_BASIC);
      }else {
        // Common manager as default
        props.setProperty(JournalLogFactory.MGR_TYPE, JournalLogFactory.MGR_TYPE_COMMON);
        
        // The common manager needs the server class loader and facility info set before the
        // manager is created.
        SCLogProducer.CLASS_LOADER = ServerClassLoader.getCurrent();
        SCLogProducer.facility_info = new FacilityInfo();
      }
      
      props.setProperty(JournalLogFactory.MGR_ID, systemId);
      
      _logMan = JournalLogFactory.createManager(props);
      
      String s = System.getProperty("watt.server.log.queued", "true");
      // Queued logging is on unless the property is set to something other than "true", ignoring
      // case and surrounding spaces.
      boolean queuedLog = s.trim().equalsIgnoreCase("true");
      _logHandler = new ServerLogHandler(_logMan, optLog, true, queuedLog);
      _logHandler.setFilterLevel(initialLevel);
      
      FSDCheckData.setupLog(_logMan,JournalLogger.getComponentId(123), 123);
      TransientStoreFactory.setupLog(_logMan, JournalLogger.getComponentId(127), 127);
      
      ISMonEvtMgr.create();
    } catch ( JournalLogException e) {
      System.err.println(e.toString());
    } catch ( IOException e) {
      System.err.println(e.toString());
    }
  }

  /** Uninitialize Journal Logging */
  public static void unInit() {
    if(_logHandler != null)
    {
      _logHandler.destroy();
    }    
  }
  
  /** 
   * Reconcile the root logger level of log4j with the initial
   * Integration Server log level.
   * */  
  public static void refreshRootLogLevel()
  {  
    // Sync log4j root level with the initial Integration Server log level
    if(ServerLogHandler.rootLoggerInitialLevel <= initialLevel)
    {
      Level log4jLvl = LevelTranslator.findLog4jLevel(initialLevel);
  
      SCLogUtil.updateLevel(org.apache.logging.log4j.LogManager.getRootLogger().getName(),
                                log4jLvl.name(), true);
    }
    
    // Sync JL root logger level based on log4j configuration.  If other subsystems has
    // added additional root handlers it will need to lower the JL level or it will block
    // out the messages.
    
    Level rootLvl = org.apache.logging.log4j.LogManager.getRootLogger().getLevel();
    
    if(rootLvl != null)
    {
      int rootLvlCode = LevelTranslator.findISLevelCode(rootLvl);
      
      // A log4j root level finer than the startup root level is reset, so that other subsystems do
      // not lower what is kept.
      if( rootLvlCode < ServerLogHandler.rootLoggerInitialLevel)
      {
        // change the log4j root logger level to reflect startup configuration
        SCLogUtil.updateLevel(org.apache.logging.log4j.LogManager.getRootLogger().getName(),
            LevelTranslator.findLog4jLevel(ServerLogHandler.rootLoggerInitialLevel).name(), true);
      }
    }
  }
  /**
   * Internal method for getting the journal logger manager
   * @return the internal journal logger object or null
   * @exclude
   */
  public static JournalLogManager getManager() {
    return _logMan;
  }

  /**
   * Internal method for getting the journal logger handler
   * @return the internal journal logger object or null
   * @exclude
   */
  public static JournalLogHandler getHandler() {
    return _logHandler;
  }

  /**
   * Internal access of Journal logger for adding logging to
   * components which need to add logger message before the
   * Monitoring subsystem has been started.
   * @exclude  
   */
  public static JournalLogProducer newProducer() {
    // Callers must call init first, since before that there is no manager to create a producer.
    if (_logMan == null) throw new IllegalStateException("JournalLog not initialized"); 
    return _logMan.createProducer();
  }
  
  /**
   * Internal access to the -log startup parameter for the IS.
   * @return String value of the -log startup parameter
   * @exclude
   */
  public static String getLogOption() {
    return optLog;
  }
}
