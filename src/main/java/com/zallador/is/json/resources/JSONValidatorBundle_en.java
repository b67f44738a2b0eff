package com.zallador.is.json.resources;

/**
 * Message resources 
 */
public class JSONValidatorBundle_en extends JSONValidatorBundle {
	  
}
