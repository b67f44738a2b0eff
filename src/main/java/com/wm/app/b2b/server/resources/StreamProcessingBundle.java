package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Log messages for the StreamProcessing Component.
 */
public class StreamProcessingBundle extends B2BListResourceBundle {
    public static final int FAC = 180;

    // Generic messages

    /**
     * Subsystem started
     */
    public static final int STARTED = 0; // no parms
    /**
     * Log message
     * parm 0:  String
     */
    public static final int LOG_MSG = 998;
    /**
     * Unexpected error, parm 0: String Exception
     */
    public static final int LOG_UNEXPECTED_ERROR = 999;

    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9001 ); // parm 0: String Name
    public static final String INVALID_PARAMETER = String.valueOf(9002 ); // parm 0: String Name, parm 1: String Value
    public static final String UNEXPECTED_ERROR = String.valueOf( 9999 ); // parm 0: String Exception

    @Override
    public String getProdComponent() {
        return "S";
    }

    @Override
    public int getFacility() {
        return FAC;
    }

    @Override
    public Object[][] getContents() {
        return contents;
    }

    /*
     * Add the strings here as needed. follow the pattern for string substitution ...
     * parm/param/prm/parameter 0: String ... etc.
     */
    public static final String CM_CONNECTION_ALIAS_CREATED = "CM_CONNECTION_ALIAS_CREATED";  // parm 0: String Name  

    static final Object[][] contents = {
        { StreamProcessingBundle.FAC + ".0", "Common Messaging subsystem started" },
        
        // Generic messages
        { StreamProcessingBundle.FAC + ".998", "{0}" },
        { StreamProcessingBundle.FAC + ".999", "Common Messaging Unexpected Error: {0}" },

        { StreamProcessingBundle.MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}." },
        { StreamProcessingBundle.INVALID_PARAMETER, "Illegal value for parameter \"{0}\". Value = {1}." },
        { StreamProcessingBundle.UNEXPECTED_ERROR, "Streaming subsystem experienced an unexpected error: {0}" },
        
        { StreamProcessingBundle.CM_CONNECTION_ALIAS_CREATED, "Connection alias \"{0}\" created" },

    };
}
