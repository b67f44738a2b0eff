package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Properties;

/**
 * Configuration parameters for Integration Server Messaging Auditing,
 * kept in messagingAudit.cnf in the server configuration directory.
 */
public final class MessagingEventConf {

    private static MessagingEventConf conf = null;

    private final String msgAuditConf = "messagingAudit.cnf";
    
    private static Properties props = null;

    private static final String LEVEL = "LEVEL";

    /**
     * Method to access the single instance of {@link MessagingEventConf}.
     * @return the single instance.
     */
    public static MessagingEventConf getInstance( ) {
        if ( conf == null )
            init();
        return conf;
    }
    
    /**
     * Initialization of the configuration. Creates the single instance and
     * loads the configuration only once.
     */
    static synchronized void init() {
        if ( conf == null ) {
            conf = new MessagingEventConf();
            // props is created before loading, because loadConfigData reads into it.
            props = new Properties();
            conf.loadConfigData();
        }
    }

    /**
     * No public instantiation.
     */
    private MessagingEventConf() {
        // nothing to do here
    }

    private int logLevel = 0;

    /** 
     * Retrieve the audit log threshold.
     * @return log level.
     */
    public int getLogLevel() {
        return logLevel;
    }

    /** Set the audit log level.
     * @param level log level
     */
    public void setLogLevel( int level ) {
        logLevel = level;
    }

    /**
     * 
     * Set the audit log level from its string form; invalid values are ignored.
     * @param level - level for auditing
     */
    public void setLogLevel( String level ) {
        try { 
            // Text that is not an integer leaves the level unchanged.
            logLevel = Integer.valueOf( level );
        }
        catch( NumberFormatException nfe ) {
            //ignore
        }
    }

    /**
     * Load configuration data from a persistent location into memory.
     */
    private void loadConfigData( ) {
        FileInputStream fis = null;
        try {
            File confDirPath = Server.getConfDir( ).getAbsoluteFile();
            String filePath = confDirPath.getAbsolutePath() + File.separator + msgAuditConf;
            File confFile = new File( filePath );

            if ( confFile.exists() ) {
                fis = new FileInputStream( confFile );
                props.load( fis );
                
                // An existing file without LEVEL keeps the default level 0.
                if ( props.containsKey( LEVEL ) ) {
                    setLogLevel( props.getProperty( LEVEL ) );
                }
            } else {
                // define defaults and write them to a new file
                props = new Properties();
                HashMap<String,Object> defaults = new HashMap<String,Object>();
                defaults.put( LEVEL, logLevel );

                props.putAll( defaults );

                saveConfigData( );
            }
            

        } catch ( IOException e ) {
            // A read failure is logged and the level stays at its current value.
            Server.logError( e );
        } finally {
            if ( fis != null ) {
                try {
                    fis.close( );
                } catch ( IOException e ) {
                    // ignore
                }
            }
        }
    }

    /** Save the entire configuration.
     */
    public void saveConfigData( ) {
        // The level is stored as a string so the Properties file can be written and read back.
        props.put( LEVEL, String.valueOf( logLevel ) );

        FileOutputStream fos = null;
        try {
            File confDirPath = Server.getConfDir( ).getAbsoluteFile( );
            String filePath = confDirPath.getAbsolutePath( ) + File.separator + msgAuditConf;
            fos = new FileOutputStream( filePath );
            props.store( fos, "Integration Server Messaging Auditing settings" );

            fos.flush( );
        } catch ( IOException e ) {
        } finally {
            if ( fos != null ) {
                try {
                    fos.close( );
                } catch ( IOException e ) {
                    //ignore
                }
            }
        }
    }
}
