package com.zallador.is.rest.openapi;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds service field names for the request and, per status code, for the response.
 */
public class ServiceFields {
	
	private Map<String, String> requestFields;
	private Map<String, Map<String,String>> responseFields;
	
	public ServiceFields() {
		requestFields = new HashMap<>();
		responseFields = new HashMap<>();
	}
	
	/**
	 * Service fields for request components.
	 * 
	 * @return Map
	 */
	public Map<String, String> getRequestFields(){
		// Returns the live map, so changes made by callers are kept.
		return this.requestFields;
	}
	/**
	 * Service fields defined in response definition.
	 * 
	 * @param code status code
	 * @return Map containing the fields
	 */
	public Map<String, String> getResponseFields(String code){
		// Creates and stores an empty map the first time a code is asked for, so the result is
		// never null.
		return responseFields.computeIfAbsent(code, c -> new HashMap<>());
	}
}
