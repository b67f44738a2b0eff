/*
 * Collects UM connection aliases from one of two sources. If the runtime configuration is
 * available, it returns the UM aliases registered there and skips names that resolve to null.
 * Otherwise it reads the alias entries stored under the server root directory and builds a
 * UMConnectionAlias for each entry whose type, read with UM as the default, is UM.
 */
package com.wm.app.b2b.server.dispatcher.wmmessaging;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Gives the messaging (UM) connection aliases: those of the running messaging subsystem, or,
 * before it has started, those in the configuration file.
 */
public class UMConnectionAliasLoader {

    private static final UMConnectionAliasLoader _instance = new UMConnectionAliasLoader();

    private UMConnectionAliasLoader() {
    }

    public static UMConnectionAliasLoader instance() {
        return _instance;
    }

    public Collection<UMConnectionAlias> getConnectionAliases() {
        List<UMConnectionAlias> aliases = new ArrayList<UMConnectionAlias>();
        RuntimeConfiguration rc;
        try {
            // A CommException is treated like a missing configuration, so the code falls back to
            // reading the entries from the root directory.
            rc = DispatchFacade.getRuntimeConfigurationIfNotNull();
        } catch (CommException e) {
            rc = null; // the messaging subsystem has not started yet
        }
        if (rc != null) {
            for (String name : rc.getConnectionAliasList(ConnectionAlias.TYPE.UM)) {
                UMConnectionAlias alias = rc.getUMConnectionAliasOrNull(name);
                if (alias != null) {
                    aliases.add(alias);
                }
            }
            // Once a running configuration exists it is the only source; the stored entries are
            // not read.
            return aliases;
        }
        IData[] data = RuntimeConfiguration.getAliasesData(Server.getResources().getRootDir());
        // Missing data gives an empty list, so the result is never null.
        if (data == null) {
            return aliases;
        }
        for (IData d : data) {
            IDataCursor c = d.getCursor();
            String type = IDataUtil.getString(c, "type");
            c.destroy();
            if (ConnectionAlias.TYPE.value(type, ConnectionAlias.TYPE.UM) != ConnectionAlias.TYPE.UM) {
                continue;
            }
            try {
                // Entries that fail to build are logged and skipped, so one bad entry does not
                // hide the others.
                aliases.add(new UMConnectionAlias(d, false));
            } catch (Exception e) {
                JournalLogger.logError(998, 153, "Cannot read messaging connection alias: " + e);
            }
        }
        return aliases;
    }
}
