/*
 * Holds one audit logger's settings: its name, an enabled flag, an optional level, and default
 * database and file-system destination names and URIs. These settings are converted to and from an
 * IData key/value map. An instance can be built from an IAuditLoggerConfig, from explicit values,
 * or by walking an IData cursor keyed by the KEY_ constants. getAsData writes the same keys back,
 * so a map produced by getAsData can be read again by the IData constructor. The hasLevel flag
 * records whether a level is present and decides whether the level is written out. Instances are
 * mutable and have no synchronization.
 */
package com.wm.app.audit.config;

import com.wm.app.audit.AuditData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

public class AuditLoggerConfigExt implements AuditConfigConstants
{
    private String loggerName;
    private boolean isEnabled;
    /**
     * The constructors and the IData reader set this only for a non-blank level, while setLevel
     * sets it for any non-null string, including a blank one. getAsData rechecks the trimmed
     * length, so a blank level is never written either way.
     */
    private boolean hasLevel;
    private String level;
    
    private String defaultDBName;
    private String defaultDBUri;
    private String defaultFSName;
    private String defaultFSUri;
    
    public AuditLoggerConfigExt(IAuditLoggerConfig cfg)
    {
        this.loggerName = cfg.getLoggerName();
        this.isEnabled = cfg.isEnabled();
        
        this.level = cfg.getLevel();
        // A whitespace-only level such as " " trims to length 0 and leaves hasLevel false.
        if ((this.level != null) && (this.level.trim().length() > 0)) {
            hasLevel = true;
        }
        
        this.defaultDBName = cfg.getDBDestinationName();
        this.defaultDBUri = cfg.getDBDestinationUri();
        this.defaultFSName = cfg.getFSDestinationName();
        this.defaultFSUri = cfg.getFSDestinationUri();
    }
    
    /**
     * isEnabled and hasLevel start false and all strings start null. getAsData on such an instance
     * yields only enabled=false.
     */
    public AuditLoggerConfigExt(String loggerName)
    {
        this.loggerName = loggerName;
    }
    
    
    /**
     * Level is never set in this form, so hasLevel stays false.
     */
    public AuditLoggerConfigExt(String loggerName, boolean isEnabled, String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri)
    {
        this.loggerName = loggerName;
        this.isEnabled = isEnabled;
        
        this.defaultDBName = defaultDBName;
        this.defaultDBUri = defaultDBUri;
        this.defaultFSName = defaultFSName;
        this.defaultFSUri = defaultFSUri;
    }
    
    
    /**
     * hasLevel is taken as given rather than derived from level. Passing true with a null level
     * still leaves level out of getAsData.
     */
    public AuditLoggerConfigExt(String loggerName, boolean isEnabled, boolean hasLevel, String level, String defaultDBName, String defaultDBUri, String defaultFSName, String defaultFSUri)
    {
        this.loggerName = loggerName;
        this.isEnabled = isEnabled;
        this.hasLevel = hasLevel;
        this.level = level;

        this.defaultDBName = defaultDBName;
        this.defaultDBUri = defaultDBUri;
        this.defaultFSName = defaultFSName;
        this.defaultFSUri = defaultFSUri;
    }
    
    /**
     * Initialize this instance from the provided Logger Configuration data.
     * @param loggerName Logger Name
     * @param data Logger Configuration
     */
    public AuditLoggerConfigExt(String loggerName, IData data)
    {
        this.loggerName = loggerName;
        IDataCursor cursor = data.getCursor();
        String key = null;
        
        // Unknown keys fall through the switch and are ignored. If a key appears twice, the later
        // value overwrites the earlier one.
        while(cursor.next()) {
            key = cursor.getKey();
            
            // A switch on a String throws NullPointerException if the cursor yields a null key.
            switch (key) {
                case KEY_ISENABLED:
                    // Each value is cast to String, so a non-String value throws
                    // ClassCastException. parseBoolean turns anything other than a
                    // case-insensitive "true", including null, into false.
                    this.isEnabled = Boolean.parseBoolean((String) cursor.getValue());
                    break;
                    
                case KEY_LEVEL:
                    this.level = (String) cursor.getValue();
                    if ((level != null) && (level.trim().length() > 0)) {
                        hasLevel = true;
                    }
                    break;
                    
                case KEY_DEFAULT_DB_NAME:
                    this.defaultDBName = (String) cursor.getValue();
                    break;
                    
                case KEY_DEFAULT_DB_URI:
                    this.defaultDBUri = (String) cursor.getValue();
                    break;

                case KEY_DEFAULT_FS_NAME:
                    this.defaultFSName = (String) cursor.getValue();
                    break;
                    
                case KEY_DEFAULT_FS_URI:
                    this.defaultFSUri = (String) cursor.getValue();
                    break;
            }
        }
        
        cursor.destroy();
    }
    
    /**
     * Package up the Configuration for this instance and return as an IData object.
     * @return Logger configuration as an IData object
     */
    public IData getAsData()
    {
        IData data = AuditData.create();
        
        IDataCursor cursor = data.getCursor();
        // enabled is always written, as the string "true" or "false", which the IData constructor
        // parses back.
        cursor.insertAfter(KEY_ISENABLED, Boolean.toString(this.isEnabled));
        // For example, setLevel("") makes hasLevel true, but the trim check still leaves the level
        // out.
        if (hasLevel && (level != null) && (level.trim().length() > 0)) {
            cursor.insertAfter(KEY_LEVEL, this.level);
        }

        // Null destination fields are omitted rather than stored, so reading the map back leaves
        // them null again.
        if (defaultDBName != null) {
            cursor.insertAfter(KEY_DEFAULT_DB_NAME, this.defaultDBName);
        }
        if (defaultDBUri != null) {
            cursor.insertAfter(KEY_DEFAULT_DB_URI, this.defaultDBUri);
        }
        if (defaultFSName != null) {
            cursor.insertAfter(KEY_DEFAULT_FS_NAME, this.defaultFSName);
        }
        if (defaultFSUri != null) {
            cursor.insertAfter(KEY_DEFAULT_FS_URI, this.defaultFSUri);
        }
        
        cursor.destroy();
        
        return data;
    }


    public boolean isEnabled()
    {
        return isEnabled;
    }

    public void setEnabled(boolean isEnabled)
    {
        this.isEnabled = isEnabled;
    }

    public boolean isHasLevel()
    {
        return hasLevel;
    }

    public void setHasLevel(boolean hasLevel)
    {
        this.hasLevel = hasLevel;
    }

    public String getLevel()
    {
        return level;
    }

    public void setLevel(String level)
    {
        this.level = level;
        // A null level clears hasLevel, while any other value sets it, even a blank one.
        this.hasLevel = (level != null) ? true : false;
    }

    public String getDBDestinationName()
    {
        return defaultDBName;
    }

    public void setDBDestinationName(String defaultDBName)
    {
        this.defaultDBName = defaultDBName;
    }

    public String getDBDestinationUri()
    {
        return defaultDBUri;
    }

    public void setDBDestinationUri(String defaultDBUri)
    {
        this.defaultDBUri = defaultDBUri;
    }

    public String getFSDestinationName()
    {
        return defaultFSName;
    }

    public void setFSDestinationName(String defaultFSName)
    {
        this.defaultFSName = defaultFSName;
    }

    public String getFSDestinationUri()
    {
        return defaultFSUri;
    }

    public void setFSDestinationUri(String defaultFSUri)
    {
        this.defaultFSUri = defaultFSUri;
    }

    public String getLoggerName()
    {
        return loggerName;
    }

    public void setLoggerName(String loggerName)
    {
        this.loggerName = loggerName;
    }
    
}
