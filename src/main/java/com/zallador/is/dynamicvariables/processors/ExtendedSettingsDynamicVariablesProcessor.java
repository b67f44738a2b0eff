/*
 * Applies settings dynamic variables to server.cnf in the server config directory. The file is
 * checked first, and the inherited processProperties does the property update.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.Properties;

public class ExtendedSettingsDynamicVariablesProcessor extends PropertiesDynamicVariablesProcessor {
    public String getType() {
        return "settings";
    }

    public void process(Properties p) throws DynamicVariablesException {
        File f = Server.getResources().getConfigDir();
        File serverCnfFile = new File(f, "server.cnf");
        checkIfFileExists(serverCnfFile);
        super.processProperties(serverCnfFile, p);
    }
}
