package com.zallador.is.dynamicvariables;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads the properties template: the file that the environment variable names, else the primary
 * file, else the secondary one.
 */
public class DynamicVariablesTemplateReader {

    private final File envFile;
    private final File primary;
    private final File secondary;
    private final Properties properties = new Properties();
    private File templateFile;

    /**
     * @param envVariable the environment variable that may name the template file
     * @throws IOException when the file that the variable names cannot be resolved
     */
    public DynamicVariablesTemplateReader(String envVariable, File primary, File secondary) throws IOException {
        String env = envVariable == null ? null : System.getenv(envVariable);
        this.envFile = env == null || env.trim().length() == 0 ? null : new File(env.trim()).getCanonicalFile();
        this.primary = primary;
        this.secondary = secondary;
    }

    /** The template that processTemplate read, or null. */
    public File getTemplateFile() {
        return templateFile;
    }

    /** Reads the template; false when there is none or it cannot be read. */
    public boolean processTemplate() {
        File f = null;
        if (envFile != null) {
            f = envFile;
            if (!f.isFile()) {
                DynamicVariablesLogger.logError(10, new Object[] { f.getAbsolutePath() });
                return false;
            }
        } else if (primary != null && primary.isFile()) {
            f = primary;
        } else if (secondary != null && secondary.isFile()) {
            f = secondary;
        }
        if (f == null) {
            DynamicVariablesLogger.logInfo(11);
            return false;
        }
        try (InputStream in = new FileInputStream(f)) {
            properties.clear();
            properties.load(in);
        } catch (IOException e) {
            DynamicVariablesLogger.logError(12, new Object[] { f.getAbsolutePath(), e.getMessage() });
            return false;
        }
        templateFile = f;
        DynamicVariablesLogger.logInfo(13, new Object[] { f.getAbsolutePath() });
        return true;
    }

    public Properties getProperties() {
        return properties;
    }
}
