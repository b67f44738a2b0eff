package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;

/**
 * Command line client of one migration step: it asks the user for the step's options (or takes
 * them from a saved IData in a silent migration) and hands them to the migrator as IData.
 */
public abstract class CmdAbstractMigratorClient {

	/** Prompts for the options of the step. */
	public abstract void gatherData() throws MigrationException;

	/** Shows the options chosen. */
	public abstract void confirmData();

	/** The options chosen, as the migrator reads them. */
	public abstract IData getIData();

	/** Restores options saved by getIData. */
	public abstract void setIData(IData data);

	/** True when the step is to run. */
	public abstract boolean isSelected();

	/** Shows the message of the given key (or the text itself, when no message has that key). */
	protected void displayMessage(String key) {
		MigrationUtil.recordMessage(key);
	}
}
