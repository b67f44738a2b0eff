/*
 * Filters directory listings down to regular files whose entire name matches a regular expression
 * that is compiled once, when the filter is built.
 */
package com.zallador.platform.migration.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Accepts the files whose names match a regular expression.
 */
public class ConfigurationFileMatcher implements FilenameFilter {

	private final Pattern pattern;

	public ConfigurationFileMatcher(String regex) {
		this.pattern = Pattern.compile(regex);
	}

	public boolean accept(File dir, String name) {
		// matches() needs the whole name, so "old_custom_wrapper.conf" fails the pattern
		// custom_wrapper\.conf.
		return pattern.matcher(name).matches() && new File(dir, name).isFile();
	}
}
