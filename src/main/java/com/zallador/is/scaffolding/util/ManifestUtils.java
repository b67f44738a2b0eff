package com.zallador.is.scaffolding.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.zallador.is.scaffolding.cloud.RepositoryData;
import com.zallador.is.scaffolding.manifest.ManifestProcessorLogger;
import com.zallador.is.scaffolding.resources.ManifestProcessingMsgBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The manifests and configuration variables of the edge server: the agent's manifest is kept in
 * the config folder under its name; the variables go to the configuration variables file
 * (application.properties, where SAG_IS_CONFIG_PROPERTIES points, else in the server's home),
 * which the next start applies.
 */
public final class ManifestUtils {

    private static final String PROPERTIES_ENV = "SAG_IS_CONFIG_PROPERTIES";
    private static final Pattern ENV = Pattern.compile("\\$env\\{([^}]+)\\}");

    private ManifestUtils() {
    }

    /** The manifest stored under the name; null when none is. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getStoredManifest(String configDir, String manifestName) throws IOException {
        File f = new File(configDir, manifestName);
        return f.isFile() ? new ObjectMapper().readValue(f, Map.class) : null;
    }

    /** Stores the manifest under its name; a failure is logged. */
    public static void saveManifest(String manifestName, String manifestString, String configDir) {
        try {
            Files.write(new File(configDir, manifestName).toPath(), manifestString.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            ManifestProcessorLogger.logError(ManifestProcessingMsgBundle.CANNOT_SAVE_MANIFEST, new Object[] {e});
        }
    }

    /** Replaces $env{NAME} in the values with the environment's NAME, where it is set. */
    public static void resolveEnvVars(Properties props) {
        for (String key : props.stringPropertyNames()) {
            Matcher m = ENV.matcher(props.getProperty(key));
            StringBuffer sb = new StringBuffer();
            while (m.find()) {
                String v = System.getenv(m.group(1));
                m.appendReplacement(sb, Matcher.quoteReplacement(v == null ? m.group() : v));
            }
            m.appendTail(sb);
            props.setProperty(key, sb.toString());
        }
    }

    /** Adds the variables to the configuration variables file; a failure is logged. */
    public static void saveProperties(Properties props) {
        String loc = System.getenv(PROPERTIES_ENV);
        File f = loc != null && new File(loc).getParentFile() != null && new File(loc).getParentFile().isDirectory()
                ? new File(loc) : new File(Server.getResources().getRootDir(), "application.properties");
        Properties all = new Properties();
        try {
            if (f.isFile()) {
                try (InputStream in = new FileInputStream(f)) {
                    all.load(in);
                }
            }
            all.putAll(props);
            try (OutputStream out = new FileOutputStream(f)) {
                all.store(out, null);
            }
        } catch (IOException e) {
            ManifestProcessorLogger.logError(ManifestProcessingMsgBundle.ERROR_SAVING_APP_PROPS, new Object[] {e});
        }
    }

    /** The text of the scaffolding's message. */
    public static String formatMessage(int code, Object[] params) {
        return ManifestProcessorLogger.getMessage(code, params);
    }

    /** The repository of the package among the projects' repositories; null when none holds it. */
    public static RepositoryData getPackageRepository(IData repositoryList, String pkgName) {
        if (repositoryList == null || pkgName == null) {
            return null;
        }
        IDataCursor c = repositoryList.getCursor();
        IData[] repos = IDataUtil.getIDataArray(c, "repositories");
        c.destroy();
        for (IData r : repos == null ? new IData[0] : repos) {
            IDataCursor rc = r.getCursor();
            try {
                if (pkgName.equals(IDataUtil.getString(rc, "name"))) {
                    return new RepositoryData(IDataUtil.getString(rc, "url"), IDataUtil.getString(rc, "username"),
                            IDataUtil.getString(rc, "password"));
                }
            } finally {
                rc.destroy();
            }
        }
        return null;
    }
}
