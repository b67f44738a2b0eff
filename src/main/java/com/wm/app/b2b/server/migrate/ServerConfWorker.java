package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.CmdConfigMigratorClient;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Worker for server.cnf: after the copy, the values that the user chose for new or changed
 * properties (not set in the source) are added to the destination server.cnf.
 */
public class ServerConfWorker implements IWorker {

	private IData propertyValues;

	public void preProcess(File srcFile, IData inputs) throws MigrationException {
		propertyValues = null;
		if (inputs != null) {
			IDataCursor c = inputs.getCursor();
			propertyValues = IDataUtil.getIData(c, CmdConfigMigratorClient.KEY_MIGR_CFG_VALS);
			c.destroy();
		}
	}

	public void postProcess(File destFile) throws MigrationException {
		if (propertyValues == null) {
			return;
		}
		try {
			Properties props = MigrationUtil.loadWattProperties(destFile);
			boolean changed = false;
			IDataCursor c = propertyValues.getCursor();
			while (c.next()) {
				Object value = c.getValue();
				if (value != null && props.getProperty(c.getKey()) == null) {
					props.setProperty(c.getKey(), value.toString());
					MigrationUtil.recordMessage("cfgMigrationPropertySet", new Object[] { c.getKey(), value });
					changed = true;
				}
			}
			c.destroy();
			if (changed) {
				MigrationUtil.saveWattProperties(destFile, props);
			}
		} catch (IOException e) {
			throw new MigrationException(e);
		}
	}
}
