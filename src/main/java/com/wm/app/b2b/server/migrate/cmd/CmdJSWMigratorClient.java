/*
 * Asks the user on the command line whether to migrate JSW configuration, but only when
 * PlatformMigratorUtil accepts the source installation for profile migration; otherwise the flag
 * stays false. getIData stores the flag under the "isSelected" key as "true" or "false", and
 * setIData reads it back. The flag also decides isSelected and which confirmation message is
 * shown.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.IOException;

public class CmdJSWMigratorClient extends CmdAbstractMigratorClient {

	private boolean jswConfigMigration;
	
	public boolean isSelected() {
		return jswConfigMigration;
	}

	public void gatherData() throws MigrationException {
		String srcInstallDirName=MigrationApp.getUserFeedbackProvider().getInstallationData().getSrcDir();
		
		// An unaccepted source skips the prompt, so jswConfigMigration stays false and isSelected
		// reports nothing to migrate.
		if(!PlatformMigratorUtil.isValidSourceForProfileMigration(srcInstallDirName)) {
			return ;
		}
		
		try {
			jswConfigMigration = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdJswMigrationPrompt") );
		} catch (IOException e) {
			throw new MigrationException(e);
		}
	}
	
	@Override
	public void confirmData() {
		if(jswConfigMigration) {
			displayMessage("jswMigrationFunctions");
		} else {
			displayMessage("jswMigrationFunctionsNotSelected");
		}
	}

	public IData getIData() {
		Values values = new Values();
		values.put("isSelected", String.valueOf(jswConfigMigration)); //$NON-NLS-1$
		return values; 
	}

	
	
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			String value = cursor.getValue().toString();
			if (key.equals("isSelected")) { //$NON-NLS-1$
				jswConfigMigration = Boolean.parseBoolean(value);
			}
		}
		cursor.destroy();
	}

}
