package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;

/**
 * Command line client that prompts for and holds the option for updating
 * the server ID tables during migration.
 */
public class CmdServerIdMigratorClient extends CmdAbstractMigratorClient {


	private boolean serverIdMigration;

	/**
	 * Prompts whether the server ID tables should be updated.
	 */
	public void gatherData() throws MigrationException {
		try {
			// The answer is kept as a boolean, so confirmData, isSelected and getIData all derive
			// from this one flag.
			this.serverIdMigration = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("serverIdMigratorPromptUpdateTables"));

		} catch (IOException e) {
			throw new MigrationException (e);
		}

	}

	/**
	 * Displays a confirmation of the option selected by the user.
	 */
	public void confirmData() {
		if (this.serverIdMigration) {
			displayMessage("serverIdMigratorSelectedConfirm");
		} else {
			displayMessage("serverIdMigratorNotSelectedConfirm");
		}
	}

	/**
	 * Returns true if migration option is selected.
	 */
	public boolean isSelected() {
		if (serverIdMigration) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the IData representation that contains the options selected by the user
	 */
	public IData getIData() {
		Values values = new Values();
		// Saved as the text "true" or "false" under the key "isSelected".
		values.put("isSelected", Boolean.toString(this.serverIdMigration));
		return values;
	}

	/**
	 * Sets the options selected by the user from an IData
	 */
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			// The key is matched ignoring case, so "IsSelected" is also read.
			if (key.equalsIgnoreCase("isSelected")) {
				// Boolean.parseBoolean yields false for any text other than "true" in any case.
				this.serverIdMigration = Boolean.parseBoolean(cursor.getValue()
						.toString());
			}
		}
		cursor.destroy();
	}


}
