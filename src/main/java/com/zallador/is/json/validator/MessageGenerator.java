package com.zallador.is.json.validator;

import com.fasterxml.jackson.databind.JsonNode;

public interface MessageGenerator {
	public static final String JSV= "JSV";
		
	/**
	 * 
	 * @return  The default implementation returns the identified message code
	 */
	default JSVCode getCode(String keyword, JsonNode jsonNode) {
		JSVCode code = JSVCode.getCode(keyword);
		return code;
	}
	/**
	 * @return The message for the given code
	 * 
	 */
	String getMessage(JSVCode code, JsonNode jsonNode);
	
}
