package com.zallador.dcc.app;

import com.zallador.dcc.comp.ActionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Where the configurator finds its scripts: under the install folder, in
 * {dbms}/{component}/{create|migrate}/, run in the order of their levels. When the install
 * folder has none for a component, the scripts shipped with the server are used (common/db/...
 * on the class path, in a folder or a jar).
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
                if (shipped != null && "jar".equals(shipped.getProtocol())) {
                    // scripts in a jar are copied into a folder of their own, which is removed at exit
                    JarURLConnection jar = (JarURLConnection) shipped.openConnection();
                    jar.setUseCaches(false);
                    String prefix = jar.getEntryName().replaceFirst("/?$", "/");
                    File copy = Files.createTempDirectory("scripts").toFile();
                    copy.deleteOnExit();
                    try (JarFile jf = jar.getJarFile()) {
                        for (JarEntry e : Collections.list(jf.entries())) {
                            String name = e.getName().startsWith(prefix) ? e.getName().substring(prefix.length()) : "/";
                            if (name.indexOf('/') < 0 && name.toLowerCase().endsWith(".sql")) {
                                File f = new File(copy, name);
                                f.deleteOnExit();
                                try (InputStream in = jf.getInputStream(e)) {
                                    Files.copy(in, f.toPath());
                                }
                            }
                        }
                    }
                    files = copy.listFiles();
                }
            } catch (URISyntaxException e) {
                files = null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        if (files == null)
            return new File[0];
        Arrays.sort(files);
        return files;
    }
}
