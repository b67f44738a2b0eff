package com.zallador.platform.migration.migrators;

import java.io.File;

/**
 * Constants shared by the platform migrators.
 */
public class Constants {

	public static final String FILE_SEPARATOR = File.separator;

	private Constants() {
	}
}
