/*
 * Supplies the migration tool with a product name, the installed version found in a source
 * directory, the migrator configuration resource and a check on source directories. getVersion
 * finds a server jar under the directory's lib folder, trying a nested IntegrationServer folder
 * when needed, and getVersionFromFile reads the Implementation-Version from that jar's manifest.
 * isValidProductSrcDir accepts a directory only when the parent check passes and this lookup
 * returns a non-empty version.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.util.Strings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class MigratorAppDataProviderImpl extends DefaultMigratorAppDataProvider {

    /**
     * Static, so a name set by any constructor call is seen by every instance and by both name
     * getters.
     */
    private static String DEFAULT_PRODUCT_NAME = "Integration Server";

    public MigratorAppDataProviderImpl(){
       // A non-blank system property replaces the product name and is stored untrimmed; null,
       // empty or whitespace-only values keep the current name.
       String product = System.getProperty("watt.migrate.product.name");
       if ( product != null && product.trim().length() > 0) {
           DEFAULT_PRODUCT_NAME = product;
       }
    }

    @Override
    public String getAppName() {
        return DEFAULT_PRODUCT_NAME ;
    }

    @Override
    public String getAppDisplayName() {
        return DEFAULT_PRODUCT_NAME ;
    }


    @Override
    public String getVersion(String dir) {

        String version = null;

        try {
            File libDir = DirectoryProvider.getLibDir(new File(dir));
            File wISServer = new File(libDir, "wm-isserver.jar");
            // Without wm-isserver.jar, a server.jar marks the older layout and yields the fixed
            // version 6.5 without reading any manifest.
            if (wISServer.exists() == false) {
                wISServer = new File(libDir, "server.jar");
                if (wISServer.exists()) {
                    return "6.5";
                } else {
                    // Otherwise the given directory is either an install root holding
                    // IntegrationServer or the server directory itself, which must then contain
                    // lib; if it is neither, the IOException below makes the method return null.
                    File wDirIS = new File(dir, "IntegrationServer");
                    if (wDirIS.exists()) {
                        dir = wDirIS.getAbsolutePath();
                    } else {
                        File wLibDir = new File(dir, "lib");
                        if (wLibDir.exists() == false) {
                            throw new IOException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDirMsg", dir));
                        }
                    }
                }
                // look for the version jar again below the resolved directory
                libDir = DirectoryProvider.getLibDir(new File(dir));
                wISServer = new File(libDir, "wm-isserver.jar");
            }

            // If the second lookup still finds no jar, wISServer does not exist and
            // getVersionFromFile returns null.
            version = getVersionFromFile(wISServer);
        } catch (IOException ex) {
            return null;
        }
        return version;
    }


    public String getVersionFromFile(File f) throws IOException {

        String version = null;

        if (f.exists()) {
            JarFile jarFile = new  JarFile(f);
            try {
                Manifest mf = jarFile.getManifest();
                // Per-entry sections are scanned first, and the first Implementation-Version found
                // wins; the main attributes are read only when that gives null or empty. In both
                // cases the text after the last dot is dropped, so x.y.z becomes x.y.
                if (mf != null) {
                    Map<String, Attributes> entries = mf.getEntries();
                    Iterator<Attributes> iter = entries.values().iterator();
                    while (iter.hasNext()) {
                        Attributes attrs = iter.next();
                        version = attrs.getValue( "Implementation-Version");
                        if (version != null) {
                            version = version.substring(0, version.lastIndexOf('.'));
                            break;
                        }
                    }

                    if (Strings.isEmpty(version)) {
                        Attributes attrs = mf.getMainAttributes();
                        version = (attrs != null)?attrs.getValue( "Implementation-Version" ):null;
                        if (version != null) {
                            version = version.substring(0, version.lastIndexOf('.'));
                        }
                    }
                }
            } catch (Exception ex) {
                throw ex;
            } finally {
                jarFile.close();
            }
        }
        return version;
    }

    @Override
    public InputStream getMigratorsConfig() throws MigrationException {

        // Loaded from the classpath; Class.getResourceAsStream returns null when the resource is
        // absent.
        return MigratorAppDataProviderImpl.class.getResourceAsStream( "/com/wm/app/b2b/server/migrate/migrators.cnf");
    }


    @Override
    public boolean isValidProductSrcDir(String srcDir) {
        boolean isValidDir = false;
        try
        {
            if ( super.isValidProductSrcDir(srcDir) ) {
                String version = getVersion(srcDir);
                isValidDir = version != null && version.isEmpty() == false;
            }

        } catch (Exception ex) {
            isValidDir = false;
        }
        return isValidDir;
    }
}
