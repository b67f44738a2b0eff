/*
 * Validates JSON text against a schema using the loader and Schema types from
 * com.zallador.is.jsonschema. The constructor loads and compiles the schema once. A blank schema,
 * a parse error or a schema error becomes a ServiceException whose text comes from
 * B2BCoreMsgBundle facility 62. validate checks a payload and flattens the resulting
 * ValidationException tree into ValidationMessage entries, going at most two levels below the top.
 * An empty report means the payload passed.
 */
package com.zallador.is.json.validator;

import com.fasterxml.jackson.core.JsonParseException;
import com.zallador.is.json.JSONSchema;
import com.zallador.is.json.resources.JSONValidatorBundle;
import com.zallador.is.jsonschema.JsonSchemaUtil;
import com.zallador.is.jsonschema.Schema;
import com.zallador.is.jsonschema.SchemaException;
import com.zallador.is.jsonschema.ValidationException;
import com.zallador.is.jsonschema.loader.JsonValue;
import com.zallador.is.jsonschema.loader.SchemaLoader;
import com.wm.app.b2b.server.ServiceException;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedMessage;

import java.io.UncheckedIOException;
import java.util.List;
import java.util.ResourceBundle;

public class JsonValidatorEverit  implements JSONValidator {

	/**
	 * Source of the CORSVC texts for codes 39, 40 and 42, which are looked up under facility 62.
	 */
	private static final ResourceBundle _bundle = new B2BCoreMsgBundle();

	/**
	 * The key of the JSONValidatorBundle template that wraps every validation message as "JSON
	 * schema validation failed: {0}".
	 */
	public static final String VALIDATION_FAILED_CODE = "30";
	public static final int CORSVC0039 = 39;
	public static final int CORSVC0040 = 40;
	public static final int CORSVC0042 = 42;

	Schema jSchema;

	public JsonValidatorEverit(JSONSchema schema) throws ServiceException {		
		try {			
			String jsonString = schema.getSchema();
			if (jsonString == null || jsonString.trim().isEmpty()) {
				throw new ServiceException(JournalLogger.getString(_bundle, 62, CORSVC0039, null));
			}
			
			// Calling getSchema again does not reload anything, because JSONSchema cached the
			// non-empty text above.
			JsonValue schemaJson = JsonValue.ofSchema(JsonSchemaUtil.stringToNode(schema.getSchema()));
			this.jSchema = SchemaLoader.load(schemaJson);
		}
		catch (UncheckedIOException ucioe) {
			if (ucioe.getCause() instanceof JsonParseException) {
				throw new ServiceException(getMessage(CORSVC0040, ucioe.getCause().getMessage()));
			}		
			throw new ServiceException(getMessage(CORSVC0040, ucioe.getMessage()) );
		} catch (SchemaException invalidSchemaException) {
			throw new ServiceException(getMessage(CORSVC0040, invalidSchemaException.getMessage()));
		} catch (Exception e) {
			throw new ServiceException(e.getMessage()); 
		}
	}
	

	@Override
	public ValidationReport validate(JSONPayload payload) throws ServiceException {
		ValidationReport vReport = new ValidationReport();
		try {
			// If no exception is thrown, the payload is valid and the report stays empty.
			jSchema.validate(JsonValue.of(JsonSchemaUtil.stringToNode(payload.getJSONString())));
			
		} catch (ValidationException ve) {
			ValidationMessage vMessage = null;
			// Each leaf failure is recorded, but a node that has causes is not. For example, a top
			// exception with causes A (which has causes A1 and A2) and B (a leaf) yields messages
			// A1, A2 and B. Causes below the second level are not visited.
			if(!ve.getCausingExceptions().isEmpty()) {		
				List<ValidationException> allExceptions = ve.getCausingExceptions();			
				for (ValidationException childException : allExceptions) {
					if(!childException.getCausingExceptions().isEmpty()) {
						for( ValidationException childsCausingException : childException.getCausingExceptions()) {
							String schemaLocation = null;
							// The schema location is preferred, and the pointer into the payload
							// is used only when that location is null.
							if(childsCausingException.getSchemaLocation() != null) {
								schemaLocation = childsCausingException.getSchemaLocation();
							} else {
								schemaLocation = childsCausingException.getPointerToViolation();	
							}
							// A keyword that JSVCode does not know gives the code JSV00.
							vMessage = new ValidationMessage(JSVCode.getCode(childsCausingException.getKeyword()).name(), getValidationMessage(childsCausingException.getErrorMessage()), schemaLocation);	
							vReport.addValidationMessage(vMessage);
						}						
					} else {
						String schemaLocation = null; 
						if(childException.getSchemaLocation() != null) {
							schemaLocation = childException.getSchemaLocation();
						} else {
							schemaLocation = childException.getPointerToViolation();
						}
						vMessage = new ValidationMessage(JSVCode.getCode(childException.getKeyword()).name(), getValidationMessage(childException.getErrorMessage()), schemaLocation);
						vReport.addValidationMessage(vMessage);	
					}
				}
			} else {
				String schemaLocation = null;
				if(ve.getSchemaLocation() != null) {
					schemaLocation = ve.getSchemaLocation();
				} else {
					schemaLocation = ve.getPointerToViolation();
				}
				
				vMessage = new ValidationMessage(JSVCode.getCode(ve.getKeyword()).name(), getValidationMessage(ve.getErrorMessage()), schemaLocation);
				vReport.addValidationMessage(vMessage);
			}			
		}  catch (UncheckedIOException ucioe) {
			if (ucioe.getCause() instanceof JsonParseException) {
				throw new ServiceException(getMessage(CORSVC0042, ucioe.getCause().getMessage()));
			}		
			throw new ServiceException(getMessage(CORSVC0042, ucioe.getMessage()) );
		} catch (Exception e) {
			throw new ServiceException(e.getMessage()); 
		}
		return vReport;
	}


	/**
	 * Formats a facility 62 message for the given code, with the text as its only argument.
	 */
	private String getMessage(int code, String message) {
		return JournalLogger.getString(_bundle, 62, code, new Object[] {  message });
	}
	
	private String getValidationMessage(String message) {
		return new LocalizedMessage(JSONValidatorBundle.class.getName() , VALIDATION_FAILED_CODE, new Object[] {message}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
	
	/**
	 * Packs the list into a String array and passes that array as the single argument for the "30"
	 * template.
	 */
	private String getValidationMessage(List<String> messageList) {
		String[] messages = new String[messageList.size()];
		messages = messageList.toArray(messages);
		return new LocalizedMessage(JSONValidatorBundle.class.getName() , VALIDATION_FAILED_CODE, new Object[] {messages}, JSONValidatorBundle.class.getClassLoader()).getLocalizedMessage();
	}
	
}
