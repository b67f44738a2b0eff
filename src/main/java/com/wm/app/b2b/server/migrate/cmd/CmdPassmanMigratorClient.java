package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.passman.PassManMigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * Command line client that prompts for and holds the options for migrating
 * the password store (all, none or individual password handles).
 */
public class CmdPassmanMigratorClient extends CmdAbstractMigratorClient {

    private String migrationChoice = "All";
    private boolean masterPasswordMigrationChoice = true;
    private List<String> passwordHandles;

    /**
     * Displays a confirmation of the options selected by the user.
     */
    public void confirmData() {

        if (MigrationUtil.isAll(migrationChoice)) {
            displayMessage("passmanMigratorAllSelectedConfirm");
        } else if (MigrationUtil.isNone(migrationChoice)) {
            displayMessage("passmanMigratorNoneSelectedConfirm");
        } else if ((this.passwordHandles != null && !this.passwordHandles.isEmpty()) || this.masterPasswordMigrationChoice) {
            displayMessage("passmanMigratorIndividualPasswordsSelectedConfirm");
            if (this.masterPasswordMigrationChoice) {
                displayMessage("passmanMigratorPromptMaterPasswordSelected");
            }
        	 // Only reached for individual migration; gatherData always creates this list, and
        	 // setIData creates it when a "passwordHandles" entry is present.
        	 for (String handle : passwordHandles) {
        		 displayMessage(handle);
        	 }
        } 
    }

    /**
     * Prompts for all, none or individual password migration. For individual
     * migration it also prompts for the master password and for each password handle.
     */
    public void gatherData() throws MigrationException {
        try {
            // The list is recreated on every prompt, so handles chosen earlier are dropped and
            // only this run's answers remain.
            this.passwordHandles = new ArrayList<String>();
            this.migrationChoice = MigrationUtil
                    .promptForAllOrNoneOrIndividual(MigrationUtil
                            .formatMessage("passmanMigratorPromptMigratePassman"));
            if (MigrationUtil.isIndividual(migrationChoice)) {
                this.masterPasswordMigrationChoice = MigrationUtil
                        .promptForYesOrNo(MigrationUtil
                                .formatMessage("passmanMigratorPromptMigrateMasterPassword"));
                // Each handle in the source password store is offered one at a time; a "no" answer
                // leaves it out of the list.
                String[] allPasswordHandles = PassManMigrationUtil
                        .getSourcePassman().listAllHandles();
                for (String handle : allPasswordHandles) {
                    boolean migratePassword = MigrationUtil.promptForYesOrNo(MigrationUtil
                            .formatMessage(
                                    "passmanMigratorPromptMigratePassmanIndividual", handle));
                    if (migratePassword) {
                        passwordHandles.add(handle);

                    }
                }
            }
        } catch (Exception ex) {
            throw new MigrationException(ex);
        }
    }

    /**
     * Returns the IData representation that contains the options selected by the user
     *
     * @return IData object that has the options selected by the user
     */
    public IData getIData() {
        Values values = new Values();
        values.put("migratePassman", this.migrationChoice);
        // The flag is stored as the text "true" or "false", which setIData reads back with
        // Boolean.valueOf.
        values.put("migrateMasterPassword", String
                .valueOf(this.masterPasswordMigrationChoice));
        // Handles are written only for individual migration, so data saved with "All" or "None"
        // has no "passwordHandles" entry.
        if (MigrationUtil.isIndividual(this.migrationChoice)) {
            // Each handle is stored as both key and value; setIData reads only the values back.
            Values handleValues = new Values();
            for (String handle: passwordHandles) {
                 handleValues.put(handle, handle);
            }
            values.put("passwordHandles", handleValues);
        }
        return values;
    }

    /**
     * Sets the options selected by the user from an IData
     *
     * @param data IData object that has the options selected by the user
     */
    public void setIData(IData data) {
        IDataCursor cursor = data.getCursor();
        while (cursor.next()) {
            String key = cursor.getKey();
            Object value = cursor.getValue();
            // Keys are matched case-sensitively, unlike the server ID client.
            if (key.equals("migratePassman")) {
                this.migrationChoice = value.toString();
            }
            if (key.equals("migrateMasterPassword")) {
            	this.masterPasswordMigrationChoice = Boolean.valueOf(value.toString());
            }else if (key.equals("passwordHandles")) {
            	 this.passwordHandles = new ArrayList<String>();
                 IData packagesStr = (IData) value;
                 IDataCursor packagesCursor = packagesStr.getCursor();
                 while (packagesCursor.next()) {
                     Object tempObj = packagesCursor.getValue();
                     // Null values are skipped, so a handle with no value is not restored.
                     if (tempObj != null) {
                         this.passwordHandles.add(tempObj.toString());
                     }
                 }
            }
        }
        cursor.destroy();

    }
    
	/**
	 * Returns true if password migration option is selected.
	 */
    public boolean isSelected() {
    	// Both "All" and individual choices count as selected.
    	if (MigrationUtil.isNone(this.migrationChoice)) {
    		return false;
    	} else {
    		return true;
    	}
    }
    


}
