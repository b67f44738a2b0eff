package com.wm.app.b2b.server.migrate.cmd;

import java.util.HashMap;
import java.util.Map;

/**
 * The arguments of the migration tool. An argument starting with "-" is an option; when the next
 * argument does not start with "-" it is the option's value, otherwise the option's value is
 * "true" (a flag).
 */
public class CmdLineProcessor {

	private final String[] args;
	private final Map<String, String> argsKeyValue = new HashMap<String, String>();

	public CmdLineProcessor(String[] args) {
		this.args = args;
		if (args != null) {
			for (int i = 0; i < args.length; i++) {
				String a = args[i];
				if (a == null || !a.startsWith("-")) {
					continue;
				}
				if (i + 1 < args.length && args[i + 1] != null && !args[i + 1].startsWith("-")) {
					argsKeyValue.put(a, args[i + 1]);
					i++;
				} else {
					argsKeyValue.put(a, "true");
				}
			}
		}
	}

	public String[] getArgs() {
		return args;
	}

	public Map<String, String> getArgsKeyValue() {
		return argsKeyValue;
	}

	public boolean hasOption(String option) {
		return argsKeyValue.containsKey(option);
	}
}
