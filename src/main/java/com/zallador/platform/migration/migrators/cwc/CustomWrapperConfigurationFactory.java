/*
 * Converts between a wrapper configuration file and an ordered name-to-value map. load trims each
 * line and skips comments and lines without a name before '='. store writes an encoding header and
 * then one name=value line per entry. A repeated name keeps its first position but takes the later
 * value.
 */
package com.zallador.platform.migration.migrators.cwc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and writes wrapper configuration files: UTF-8 lines of name=value, # starts a comment.
 * The order of the entries is kept.
 */
public class CustomWrapperConfigurationFactory {

	public Map<String, String> load(File file) throws IOException {
		Map<String, String> entries = new LinkedHashMap<String, String>();
		// A null path, a missing file or a directory gives an empty map, not an error, so callers
		// can merge into a target that does not exist yet.
		if (file == null || !file.isFile()) {
			return entries;
		}
		BufferedReader r = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String t = line.trim();
				int eq = t.indexOf('=');
				// eq <= 0 drops lines with no '=' and lines like "=x" that have an empty name.
				if (t.startsWith("#") || eq <= 0) {
					continue;
				}
				// The split is at the first '=', so "a=b=c" maps a to "b=c".
				entries.put(t.substring(0, eq).trim(), t.substring(eq + 1).trim());
			}
		} finally {
			r.close();
		}
		return entries;
	}

	public void store(Map<String, String> entries, File file) throws IOException {
		BufferedWriter w = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
		try {
			w.write("#encoding=UTF-8");
			w.newLine();
			for (Map.Entry<String, String> e : entries.entrySet()) {
				w.write(e.getKey() + "=" + e.getValue());
				w.newLine();
			}
		} finally {
			w.close();
		}
	}
}
