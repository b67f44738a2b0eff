package com.wm.app.b2b.server.migrate;

/**
 * One entry of migrators.cnf: the name of a migration step, its migrator class and the class of
 * the command line client that gathers its input (optional).
 */
public class MigratorBean {

	private final String name;
	private final String className;
	private final String clientClassName;

	public MigratorBean(String name, String className, String clientClassName) {
		this.name = name;
		this.className = className;
		this.clientClassName = clientClassName;
	}

	public String getName() {
		return name;
	}

	public String getClassName() {
		return className;
	}

	public String getClientClassName() {
		return clientClassName;
	}
}
