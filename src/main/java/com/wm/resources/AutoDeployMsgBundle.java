/*
 * Supplies the log message texts for the automatic package deployer under facility 171. Each
 * message ID comes from a shared static counter that is bumped once per constant in declaration
 * order. The contents table pairs each ID's key with a pattern whose {n} slots take the caller's
 * arguments by position. The key for ID n is the string "171.n".
 */
package com.wm.resources;

import com.wm.util.B2BListResourceBundle;

public class AutoDeployMsgBundle extends B2BListResourceBundle {

	/**
	 * Prefix for every key in contents, so AUTO_DEPLOY_ERROR maps to "171.0"; getFacility returns
	 * this same value.
	 */
	private static final int FAC = 171;//facility
	
	/**
	 * Static fields initialize in textual order, so this must stay above the constants that read
	 * it; it ends at 26 after the 26 constants below take 0 through 25.
	 */
	private static int COUNTER = 0;
	
	/**
	 * Takes ID 0. Because each ID comes from COUNTER++ rather than a literal, none is a
	 * compile-time constant, so callers read it at run time. Inserting or reordering a declaration
	 * renumbers every later ID and the key it produces.
	 */
	public static final int AUTO_DEPLOY_ERROR = COUNTER++;
	
	public static final int AUTO_DEPLOY_INITIALIZED = COUNTER++;

	public static final int AUTO_DEPLOY_FOLDER_SIZE = COUNTER++;
	
	public static final int AUTO_DEPLOY_FOLDER_SIZE_WATCH_INTERVAL = COUNTER++;
	
	public static final int AUTO_DEPLOY_FOLDER_SIZE_RETRY_COUNT = COUNTER++;
	
	public static final int AUTO_DEPLOY_FOLDER_SIZE_CONSISTENT = COUNTER++;
	
	public static final int AUTO_DEPLOY_FOLDER_SIZE_RETRIES_EXHAUSTED = COUNTER++;
	
	public static final int AUTO_DEPLOY_COMPARE_PACKAGE_VERSION = COUNTER++;
	
	public static final int AUTO_DEPLOY_COMPARE_PACKAGE_TIMESTAMP = COUNTER++;
	
	public static final int AUTO_DEPLOY_CHECKSUM_VERIFICATION_PASSED = COUNTER++;
	
	public static final int AUTO_DEPLOY_CHECKSUM_VERIFICATION_FAILED = COUNTER++;
	
	public static final int AUTO_DEPLOY_CHECKSUM_VERIFICATION_SKIPPED = COUNTER++;
	
	public static final int AUTO_DEPLOY_INSTALL_PACKAGE = COUNTER++;
	
	public static final int AUTO_DEPLOY_INSTALL_PACKAGE_MESSAGE = COUNTER++;
	
	public static final int AUTO_DEPLOY_ACTIVATE_PACKAGE = COUNTER++;
	
	public static final int AUTO_DEPLOY_ACTIVATE_PACKAGE_MESSAGE = COUNTER++;
	
    /**
     * IDs 16 to 19: copy and rename take source and target as {0} and {1}; the two deletes take
     * only the file name.
     */
    public static final int AUTO_DEPLOY_FILE_COPY_FROM_TO = COUNTER++;
    
    public static final int AUTO_DEPLOY_FILE_RENAME_FROM_TO = COUNTER++;
    
    public static final int AUTO_DEPLOY_FILE_DELETING_FROM_INBOUND = COUNTER++;
    
    public static final int AUTO_DEPLOY_FILE_DELETING_FROM_ARCHIVE = COUNTER++;
    
    /**
     * Gets ID 20 from its position here even though its entry sits earlier in contents; table
     * order does not matter because each entry builds its key from the constant.
     */
    public static final int AUTO_DEPLOY_PACKAGE_IGNORING = COUNTER++;
    
    public static final int AUTO_DEPLOY_ACTIVATE_PACKAGES = COUNTER++;
    
    public static final int AUTO_DEPLOY_ACTIVATE_PACKAGES_MESSAGE = COUNTER++;
    
    public static final int AUTO_DEPLOY_HOT_DEPLOYMENT_ALREADY_ENABLED = COUNTER++;
    
    public static final int AUTO_DEPLOY_ENABLE_HOT_DEPLOYMENT = COUNTER++;
    
    /**
     * Last ID, 25; a message added after it gets 26 and needs its own contents entry.
     */
    public static final int AUTO_DEPLOY_DISABLE_HOT_DEPLOYMENT = COUNTER++;

    /**
     * Initialized after all the constants above, so each ID already holds its counted value when
     * its key is built.
     */
    static final Object[][] contents = {
    
        { FAC + "." + AUTO_DEPLOY_ERROR, "Exception --> {0}" }, 
		
        { FAC + "." + AUTO_DEPLOY_INITIALIZED, "Auto package deployer initialized" },

		{ FAC + "." + AUTO_DEPLOY_FOLDER_SIZE, "File: {0} has size: {1}" },
		
		{ FAC + "." + AUTO_DEPLOY_FOLDER_SIZE_WATCH_INTERVAL, "Waiting to re-check on file changes for: {0} seconds" },
		
		{ FAC + "." + AUTO_DEPLOY_FOLDER_SIZE_RETRY_COUNT, "Retry count on re-check for file changes is: {0}" },
		
		{ FAC + "." + AUTO_DEPLOY_FOLDER_SIZE_CONSISTENT, "File size found to be consistent, continuing with packages installation" },
		
		{ FAC + "." + AUTO_DEPLOY_FOLDER_SIZE_RETRIES_EXHAUSTED, "File size check retries exhausted after: {0} tries" },
		
		{ FAC + "." + AUTO_DEPLOY_PACKAGE_IGNORING, "Ignoring: {0} as package is disabled and/or system package" },
		
		{ FAC + "." + AUTO_DEPLOY_COMPARE_PACKAGE_VERSION, "Scanned: {0} with version: {1} compared with installed version: {2} has diff: {3}" },
		
		{ FAC + "." + AUTO_DEPLOY_COMPARE_PACKAGE_TIMESTAMP, "Scanned: {0} with timestamp: {1} compared with installed timestamp: {2} has diff: {3}" },
		
        { FAC + "." + AUTO_DEPLOY_CHECKSUM_VERIFICATION_PASSED, "Checksum verification for package: {0} passed, proceeding with installation" },
		
		{ FAC + "." + AUTO_DEPLOY_CHECKSUM_VERIFICATION_FAILED, "Checksum verification for package: {0} failed, will be ignored" },
		
		{ FAC + "." + AUTO_DEPLOY_CHECKSUM_VERIFICATION_SKIPPED, "Checksum verification for package: {0} skipped, proceeding with installation" },
		
		{ FAC + "." + AUTO_DEPLOY_INSTALL_PACKAGE, "Installing package: {0}" },
		
		{ FAC + "." + AUTO_DEPLOY_INSTALL_PACKAGE_MESSAGE, "Installation of package: {0} resulted in message: {1}" },
		
        { FAC + "." + AUTO_DEPLOY_FILE_COPY_FROM_TO, "Copying file: {0} to: {1}" },
        
        { FAC + "." + AUTO_DEPLOY_FILE_RENAME_FROM_TO, "Renaming file from: {0} to: {1}" },
        
        { FAC + "." + AUTO_DEPLOY_FILE_DELETING_FROM_INBOUND, "Deleting file: {0} from replicate/inbound" },
        
        { FAC + "." + AUTO_DEPLOY_FILE_DELETING_FROM_ARCHIVE, "Deleting file: {0} from replicate/archive" },
        
        { FAC + "." + AUTO_DEPLOY_ACTIVATE_PACKAGE, "Activating package: {0} with $$batchActivate: {1}" },
		
		{ FAC + "." + AUTO_DEPLOY_ACTIVATE_PACKAGE_MESSAGE, "Activation of package: {0} resulted in message: {1}" },
		
		{ FAC + "." + AUTO_DEPLOY_ACTIVATE_PACKAGES, "Activating package: {0}" },
		
		{ FAC + "." + AUTO_DEPLOY_ACTIVATE_PACKAGES_MESSAGE, "Activation of package: {0} resulted in message: {1}" },
		
		{ FAC + "." + AUTO_DEPLOY_HOT_DEPLOYMENT_ALREADY_ENABLED, "Hot deployment already enabled, proceeding with packages installation" },
		
		{ FAC + "." + AUTO_DEPLOY_ENABLE_HOT_DEPLOYMENT, "Enabling hot deployment with timeout of {0} and autoRecover: {1}" },
		
		{ FAC + "." + AUTO_DEPLOY_DISABLE_HOT_DEPLOYMENT, "Disabling hot deployment" }
    
    };
	
    /**
     * Returns the shared static array itself, so every instance serves the same entries.
     */
    protected Object[][] getContents() { return contents; }
	
	public int getFacility() { return FAC; }
	
	public String getProdComponent() { return "S"; }

}
