/*
 * Returns one shared factory, created on first call, which maps an OpenAPIFormat to a
 * pretty-printing swagger-core ObjectWriter: JSON for OpenAPIFormat.JSON and YAML for any other
 * value, including null.
 */
package com.zallador.is.rest.openapi;

import com.fasterxml.jackson.databind.ObjectWriter;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;

/**
 * Factory class for creating OpenAPI writer for a given format.
 */
final class OpenAPIWriterFactory {
	
	private static OpenAPIWriterFactory _instance;
	
	private OpenAPIWriterFactory() {
						
	}
	
	public static OpenAPIWriterFactory createInstance() {
		if(_instance == null) {
			_instance = new OpenAPIWriterFactory();
		}
		return _instance;
	}
	
	public ObjectWriter createWriter(OpenAPIFormat format) {
		ObjectWriter writer = null;
		if(format == OpenAPIFormat.JSON) {
			writer = Json.pretty();
		} else {
			writer = Yaml.pretty();
		}
		return writer;
	}
}
