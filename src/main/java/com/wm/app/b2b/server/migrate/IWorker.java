package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;

/**
 * Processes one kind of configuration file around its copy into the destination.
 */
public interface IWorker {

	/** Called with the source file before it is copied. */
	void preProcess(File srcFile, IData inputs) throws MigrationException;

	/** Called with the copied destination file. */
	void postProcess(File destFile) throws MigrationException;
}
