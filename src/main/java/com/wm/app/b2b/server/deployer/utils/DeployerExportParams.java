/*
 * Holds a FileHandler and a list of AcdlReportMessage together as one object. Both fields are
 * public and can also be read or replaced through getters and setters.
 */
package com.wm.app.b2b.server.deployer.utils;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.repository.FileHandler;

import java.util.List;

public class DeployerExportParams {

	public FileHandler fileHandler;
	public List<AcdlReportMessage> messages;
	
	/**
	 * Keeps the caller's list reference itself, so messages added through this holder also appear
	 * in the caller's list.
	 */
	public DeployerExportParams(FileHandler fileHandler, List<AcdlReportMessage> messages) {
		super();
		this.fileHandler = fileHandler;
		this.messages = messages;
	}


	public FileHandler getFileHandler() {
		return fileHandler;
	}


	public void setFileHandler(FileHandler fileHandler) {
		this.fileHandler = fileHandler;
	}


	public List<AcdlReportMessage> getMessages() {
		return messages;
	}


	public void setMessages(List<AcdlReportMessage> messages) {
		this.messages = messages;
	}

}
