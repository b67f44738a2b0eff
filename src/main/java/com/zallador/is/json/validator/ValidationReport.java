package com.zallador.is.json.validator;

import com.wm.data.IData;

import java.util.ArrayList;
import java.util.Collection;

/**
 * This represents a validation report. It 
 * contains all the validation messages that appeared during 
 * the validation process.
 */
public class ValidationReport {

	/**
	 * An empty collection means the report is valid. Null messages are never stored here.
	 */
	private Collection<ValidationMessage> validationMessages;
	
	ValidationReport() {
		validationMessages = new ArrayList<ValidationMessage>();
	}

	/**
	 * Checks the validation messages and determines the validation status. 
	 * If there are no error messages the validation status is 'valid'.
	 * @return		The validation status. 'True' if there were no errors, 
	 *                  or 'false' if there were errors.
	 */
	public boolean isValid() {
		return (validationMessages.isEmpty());
	}

	/**
	 * Adds a validation message to the validation report.
	 * @param 			validationMessage		The validation message that 
	 * 											has to be added to the 
	 *                                      	validation report.
	 */
	protected void addValidationMessage(ValidationMessage validationMessage) {
		// Null messages are dropped on purpose, because a stored null would make isValid() report
		// a failure that has no text.
		if(validationMessage != null){
			validationMessages.add(validationMessage);
		}
	}

	/**
	 * Retrieves the collection of validation messages from the validation 
	 * report.
	 * @return 	The collection of validation messages.
	 */
	protected Collection<ValidationMessage> getValidationMessages() {
		// This returns the live collection, not a copy. Adding to it through this reference
		// changes what isValid() reports.
		return validationMessages;
	}

	/**
	 * Collects all error messages stored in the validation report and 
	 * returns them as an array of IData objects.
	 * @return		The array of IData objects containing the error messages.
	 */
	public IData[] getErrorsAsIData() {
		// This stays null rather than an empty array when there are no errors, so callers must
		// check for null.
		IData[] errors = null;
		if (!validationMessages.isEmpty()) {
			errors = new IData[validationMessages.size()];
			int i = 0;
			// Messages keep the order they were added, because the backing store is an ArrayList.
			for (ValidationMessage validationMessage : validationMessages) {
				errors[i] = validationMessage.getIData();
				i++;
			}
		}
		return errors;
	}
}
