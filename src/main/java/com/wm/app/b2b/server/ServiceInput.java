package com.wm.app.b2b.server;

/**
  * Defining a class to store details of service input
  */
public class ServiceInput {
	/**
	 * Variable to store input name
	 */
	String inputName;
	/**
	 * Variable to store input type
	 */
	String inputType;
	/**
	 * Variable to store input comments
	 */
	String inputComments;
	/**
	 * Variable to store whether a input is required
	 * true if required, false otherwise
	 */
	boolean required;
	/**
	 * Variable to store wrapper type
	 */
	String wrapperType;
	
	/**
	 * Constructor initializing the input parameter
	 * @param inputName
	 * @param inputType
	 * @param inputComments
	 * @param required
	 * @param wrapperType
	 */
	public ServiceInput(String inputName, String inputType, String inputComments, boolean required, String wrapperType) {
		// All values are stored exactly as given. Null strings are accepted, and nothing checks
		// the type or wrapper names.
		this.inputName = inputName;
		this.inputType = inputType;
		this.inputComments = inputComments;
		// The required flag only records whether the input must be supplied; this class does not
		// enforce it.
		this.required = required;
		this.wrapperType = wrapperType;
	}
	
	/**
	 * Method returning input name
	 * @return
	 */
	public String getInputName() {
		return inputName;
	}
	/**
	 * Method to set input name
	 * @param inputName
	 */
	public void setInputName(String inputName) {
		this.inputName = inputName;
	}
	/**
	 * Method to get input type
	 * @return
	 */
	public String getInputType() {
		return inputType;
	}
	/**
	 * Method to set input type
	 * @param inputType
	 */
	public void setInputType(String inputType) {
		this.inputType = inputType;
	}
	/**
	 * Method to fetch comments associated with a input
	 * @return
	 */
	public String getInputComments() {
		return inputComments;
	}
	/**
	 * Method to set comments associated with a input
	 * @param inputComments
	 */
	public void setInputComments(String inputComments) {
		this.inputComments = inputComments;
	}
	
	/**
	 * Method to check whether input is required
	 * @return true if required, false otherwise
	 */
	public boolean isRequired() {
		return required;
	}
	/**
	 * Method to mark whether input is required
	 * @param required
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}
	/**
	 * Method to fetch wrapper type of a input
	 * @return
	 */
	public String getWrapperType() {
		return wrapperType;
	}
	/**
	 * Method to set wrapper type of a input
	 * @param wrapperType
	 */
	public void setWrapperType(String wrapperType) {
		// The wrapper type may be changed after construction, independently of the input type, and
		// no consistency between the two is checked.
		this.wrapperType = wrapperType;
	}

}
