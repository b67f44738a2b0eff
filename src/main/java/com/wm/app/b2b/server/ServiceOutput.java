/*
 * Holds a mutable description of one service output, namely its name, type, comments, required
 * flag and wrapper type, set together by the constructor and then read or replaced one at a time
 * through the accessors.
 */
package com.wm.app.b2b.server;

public class ServiceOutput {

	/**
	 * Fields have package access, so classes in this package can read or change them directly
	 * without the accessors.
	 */
	String outputName;
	
	String outputType;
	
	String outputComments;
	
	boolean required;
	
	String wrapperType;

	/**
	 * Stores each argument as given, without checks, so null strings pass straight through to the
	 * getters.
	 */
	public ServiceOutput(String outputName, String outputType, String outputComments, boolean required,
			String wrapperType) {
		super();
		this.outputName = outputName;
		this.outputType = outputType;
		this.outputComments = outputComments;
		this.required = required;
		this.wrapperType = wrapperType;
	}

	public String getOutputName() {
		return outputName;
	}

	public void setOutputName(String outputName) {
		this.outputName = outputName;
	}

	public String getOutputType() {
		return outputType;
	}

	public void setOutputType(String outputType) {
		this.outputType = outputType;
	}
	
	public String getOutputComments() {
		return outputComments;
	}

	public void setOutputComments(String outputComments) {
		this.outputComments = outputComments;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public String getWrapperType() {
		return wrapperType;
	}

	public void setWrapperType(String wrapperType) {
		this.wrapperType = wrapperType;
	}
	
	
}
