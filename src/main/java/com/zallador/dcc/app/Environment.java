package com.zallador.dcc.app;

import com.zallador.dcc.comp.ActionType;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

/**
 * Where the configurator finds its scripts: under the install folder, in
 * {dbms}/{component}/{create|migrate}/, run in the order of their levels. When the install
 * folder has none for a component, the scripts shipped with the server are used (common/db/...
 * on the class path).
 */
public class Environment {

    private final File installDir;

    public Environment(String installDir) {
        this.installDir = new File(installDir == null ? "." : installDir);
    }

    /** The scripts of an action for a component in a kind of database, in the order they run. */
    public File[] getScripts(String dbms, String component, ActionType action) {
        File dir = new File(new File(new File(installDir, dbms), component), action.name().toLowerCase());
        File[] files = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".sql"));
        if (files == null || files.length == 0) {
            URL shipped = Environment.class.getResource("/common/db/" + dbms + "/" + component + "/" + action.name().toLowerCase());
            try {
                files = shipped == null || !"file".equals(shipped.getProtocol()) ? null
                        : new File(shipped.toURI()).listFiles((d, name) -> name.toLowerCase().endsWith(".sql"));
            } catch (URISyntaxException e) {
                files = null;
            }
        }
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }
}
