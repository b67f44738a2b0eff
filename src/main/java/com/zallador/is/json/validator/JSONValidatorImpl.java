/*
 * Validates JSON text against a schema using the fge library. The constructor reads the schema
 * through JSONSchema.getSchema and compiles it once. validate then parses each payload and keeps
 * only the ERROR-level messages from the processing report. Each kept message becomes a
 * ValidationMessage whose code and text come from a MessageGenerator chosen by the message's
 * "keyword", and whose path is the instance pointer. Parse and processing failures are rethrown as
 * ServiceException.
 */
package com.zallador.is.json.validator;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonNode;
import com.github.fge.jackson.JsonLoader;
import com.github.fge.jsonschema.core.exceptions.ProcessingException;
import com.github.fge.jsonschema.core.report.LogLevel;
import com.github.fge.jsonschema.core.report.ProcessingMessage;
import com.github.fge.jsonschema.core.report.ProcessingReport;
import com.github.fge.jsonschema.main.JsonSchema;
import com.github.fge.jsonschema.main.JsonSchemaFactory;
import com.zallador.is.json.JSONSchema;
import com.wm.app.b2b.server.ServiceException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.Iterator;

public class JSONValidatorImpl implements JSONValidator {
	private JsonSchema jsonSchema;
	final JsonSchemaFactory factory;
	private static String KEYWORD = "keyword";
	private static final String POINTER = "pointer";
	private static final String INSTANCE = "instance";
	
	JSONValidatorImpl(JSONSchema schema) throws ServiceException {
		this.jsonSchema = null;
		this.factory = JsonSchemaFactory.byDefault();
		init(schema);
	}
	
	private void init(JSONSchema schemaInput) throws ServiceException {
		try {			
			JsonNode schemaNode = JsonLoader.fromString(schemaInput.getSchema());
			this.jsonSchema = factory.getJsonSchema(schemaNode);
		} catch (IOException | ProcessingException  e) {
			String errorMessage = e.getLocalizedMessage();
			
			if(e instanceof UnknownHostException ) {
				errorMessage =  "Unknown Host : " +e.getLocalizedMessage() ;
			}
			if( e  instanceof FileNotFoundException) {
				errorMessage =  "Invalid Location : " +e.getMessage();				
			}
			throw new ServiceException(errorMessage);
		} 
	}
	
	@Override
	public ValidationReport validate(JSONPayload payload) throws ServiceException {
		String jsonPayload = payload.getJSONString();
		ValidationReport vReport = new ValidationReport();
		try {
			// factory.createMessageGenerator chooses the generator for each keyword, and that
			// generator supplies both the JSVCode and the message text.
			MessageGeneratorFactory factory = MessageGeneratorFactory.getInstance();
			JsonNode instance = JsonLoader.fromString(jsonPayload);
			ProcessingReport pReport = this.jsonSchema.validate(instance);
			Iterator<ProcessingMessage> iterator = pReport.iterator();
			while (iterator.hasNext()) {
				ProcessingMessage pMessage = iterator.next();
				// Warnings and lower levels are skipped, so a report that contains only warnings
				// yields an empty ValidationReport.
				if (pMessage != null && pMessage.getLogLevel().equals(LogLevel.ERROR)) {
					JsonNode messageNode = pMessage.asJson();
					String  keyword = messageNode.get(KEYWORD).asText();
					MessageGenerator messageGenerator = factory.createMessageGenerator(keyword);
					JSVCode code = messageGenerator.getCode(keyword, messageNode);
					String path = this.getPath(messageNode);
					// code.name() gives the constant name, such as "JSV02" for a "maximum"
					// failure.
					ValidationMessage vMessage = new ValidationMessage(code.name(), messageGenerator.getMessage(code, messageNode), path);
					vReport.addValidationMessage(vMessage);
				}
			}
			return vReport;
		} catch (IOException  | ProcessingException  e) {
			if(e instanceof JsonParseException) {
				JsonParseException  jpe = (JsonParseException ) e  ;
				String origMessage = jpe.getOriginalMessage();
				String location ="";
				if(origMessage != null) {
					if(jpe.getLocation() != null) {
					   int colNumber = jpe.getLocation().getColumnNr();
					   int lineNumber = jpe.getLocation().getLineNr();
				       location = " at Line Number : " + lineNumber + " and Column Number : "+colNumber;
					}
					throw new ServiceException(origMessage + location);
				} else {
					throw new ServiceException("Exception while parsing the json content.");
				}
			}
			// Other IO or processing failures keep only their message.
			throw new ServiceException(e.getMessage());			
		} 
		
	}
	
	/**
	 * The path is the JSON Pointer into the payload where the failure occurred, such as
	 * "/items/0". The root of the document is the empty string.
	 */
	private  String getPath(JsonNode jsonNode) {
		String path = jsonNode.get(INSTANCE).get(POINTER).asText();
		return path;
	}

}
