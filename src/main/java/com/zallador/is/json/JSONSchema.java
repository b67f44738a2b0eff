/*
 * Loads a JSON schema's text on first request and caches it. A non-blank path is read from the
 * file system or, if no such file exists, from the context class loader. Otherwise the URL is
 * fetched.
 */
package com.zallador.is.json;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

public class JSONSchema {

	private String schemaURL;
	private String schemaAsString;
	private String schemaPath;
	
	public JSONSchema(String schemaPath, String schemaURL) {
		this.schemaPath = schemaPath;
		this.schemaURL  = schemaURL;
	}

	/**
	 * Returns the cached text when it is non-empty, so an empty schema is read again on every
	 * call.
	 */
	public String getSchema() throws IOException {
		if (StringUtils.isEmpty(this.schemaAsString)) {
			if (!StringUtils.isBlank(this.schemaPath)) {
				String path = (this.schemaPath = this.schemaPath.trim());
				File file = new File(this.schemaPath); 
				InputStream in = null;
				// A missing file falls back to a class-path resource. If that is also absent, in
				// stays null and the FileInputStream below fails for the path.
				if (!file.exists()) {
					URL resource = Thread.currentThread().getContextClassLoader().getResource(this.schemaPath);
					if (resource != null) {
						in = resource.openStream();
					}
				}
				// We try handling the schema file as encoded by default to UTF-8.
				Reader reader = new InputStreamReader(in != null ? in : new FileInputStream(new File(path)), "utf-8");
				BufferedReader br = new BufferedReader(reader);
				StringBuilder sb = new StringBuilder();
				try {
					String line = br.readLine();
					while (line != null) {
						sb.append(line);
						// Text from a file ends every line, the last included, with the platform
						// separator. Text from a URL is joined with \n and has no trailing one.
						sb.append(System.lineSeparator());
						line = br.readLine();
					}
					this.schemaAsString = sb.toString();
				} finally {
					br.close();
				}
			} else {
				if (this.schemaURL != null) {
					this.schemaURL = this.schemaURL.trim();
				}
				URLConnection conn = new URL(this.schemaURL).openConnection();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), StandardCharsets.UTF_8));
				this.schemaAsString = reader.lines().collect(Collectors.joining("\n"));
			}
		}
		
		return this.schemaAsString;
	}
}
