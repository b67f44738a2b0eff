package com.wm.app.b2b.server.migrate.cmd;

import java.util.Arrays;
import java.util.List;

/**
 * Checks of server instance names given to the migration tool.
 */
public class InstanceNameUtil {

	private static final List<String> WINDOWS_RESERVED = Arrays.asList("CON", "PRN", "AUX", "NUL",
			"COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
			"LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

	private InstanceNameUtil() {
	}

	public static boolean isEmpty(String name) {
		return name == null || name.trim().length() == 0;
	}

	/**
	 * A name Windows accepts as a folder name: none of &lt;&gt;:"/\|?* or control characters, no
	 * trailing dot or space, and not a reserved device name.
	 */
	public static boolean isValidWindowsName(String name) {
		if (isEmpty(name)) {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (c < 32 || "<>:\"/\\|?*".indexOf(c) >= 0) {
				return false;
			}
		}
		if (name.endsWith(".") || name.endsWith(" ")) {
			return false;
		}
		String base = name;
		int dot = base.indexOf('.');
		if (dot >= 0) {
			base = base.substring(0, dot);
		}
		return !WINDOWS_RESERVED.contains(base.toUpperCase());
	}
}
