/*
 * Holds the settings of one registered module; LogDataCollector joins the module folder with each
 * file name to locate its logs, and the constructor sets only the name.
 */
package com.wm.app.b2b.server.diagnostic;

import java.util.Set;

public class LogModule {
	
	private String moduleName = null;
    private String moduleFolder = null;
    private Set<String> fileNames = null;
    private boolean includeRollover = false;
    private int maxRollOverCount = 0 ;
    
    public LogModule(String moduleName) {
    	this.moduleName = moduleName;
    }
    
    public String getModuleName() {
    	return moduleName;
    }
    
	public String getModuleFolder() {
		return moduleFolder;
	}
	
	public void setModuleFolder(String moduleFolder) {
		this.moduleFolder = moduleFolder;
	}
	
	public Set<String> getFileNames() {
		return fileNames;
	}

	/**
	 * The set is stored as passed, so later changes the caller makes to it are seen during
	 * collection.
	 */
	public void setFileNames(Set<String> fileNames) {
		this.fileNames = fileNames;
	}
	 
	public boolean isIncludeRollover() {
		return includeRollover;
	}

	public void setIncludeRollover(boolean includeRollover) {
		this.includeRollover = includeRollover;
	}

	public int getMaxRollOverCount() {
		return maxRollOverCount;
	}

	public void setMaxRollOverCount(int maxRollOverCount) {
		this.maxRollOverCount = maxRollOverCount;
	}

 
}
