package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * The server's watt.* settings. Values set before the configuration is loaded (Main's command
 * line) win over the configuration file, which wins over the defaults handed to load.
 * All getters take the default first and the key second.
 */
public class Config {

    private static final Properties props = new Properties();
    private static final Set<String> commandLine = new HashSet<String>();
    private static final Set<String> restartNotes = new HashSet<String>();
    private static File configFile = null;
    private static boolean loaded = false;
    private static InetAddress localHost = null;

    private Config() {
    }

    /**
     * Reads cnf over the defaults; the values set before this call stay on top.
     */
    public static synchronized void load(File cnf, Map<String, String> defaults) throws IOException {
        Properties merged = new Properties();
        if (defaults != null) {
            merged.putAll(defaults);
        }
        if (cnf != null && cnf.exists()) {
            InputStream is = new FileInputStream(cnf);
            try {
                merged.load(is);
            } finally {
                is.close();
            }
        }
        for (String key : commandLine) {
            String val = props.getProperty(key);
            if (val != null) {
                merged.setProperty(key, val);
            }
        }
        props.clear();
        props.putAll(merged);
        configFile = cnf;
        loaded = true;
        // much of the server reads its settings as system properties; a -D option stays on top
        for (String key : props.stringPropertyNames()) {
            if (System.getProperty(key) == null) {
                System.setProperty(key, props.getProperty(key));
            }
        }
    }

    /**
     * Writes the current settings to the file that load read, sorted by key.
     */
    public static synchronized void save() throws IOException {
        if (configFile == null) {
            return;
        }
        File dir = configFile.getParentFile();
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        // written sorted by key, so the file stays readable and diffs stay small
        Properties sorted = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public Set<Map.Entry<Object, Object>> entrySet() {
                Set<Map.Entry<Object, Object>> set = new java.util.TreeSet<Map.Entry<Object, Object>>(
                        (a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
                set.addAll(super.entrySet());
                return set;
            }
        };
        sorted.putAll(props);
        OutputStream os = new FileOutputStream(configFile);
        try {
            sorted.store(os, "Server Configuration");
        } finally {
            os.close();
        }
    }

    /** Whether the configuration file has been read. */
    public static boolean isLoaded() {
        return loaded;
    }

    public static Properties getProperties() {
        return props;
    }

    /** A copy of the JVM's system properties in which the values of password keys are masked. */
    public static Properties getSysPropsWithMaskedPwd() {
        Properties sys = System.getProperties();
        Properties copy = new Properties();
        for (String key : sys.stringPropertyNames()) {
            String k = key.toLowerCase();
            boolean pwd = k.contains("password") || k.contains("passwd") || k.contains("pwd");
            copy.setProperty(key, pwd ? "********" : sys.getProperty(key));
        }
        return copy;
    }

    public static String getProperty(String key) {
        if (key == null) {
            return null;
        }
        return props.getProperty(key);
    }

    public static String getProperty(String def, String key) {
        String val = getProperty(key);
        return val == null ? def : val;
    }

    public static boolean getBooleanProperty(boolean def, String key) {
        String val = getProperty(key);
        if (val == null || val.trim().length() == 0) {
            return def;
        }
        return Boolean.valueOf(val.trim()).booleanValue();
    }

    public static int getIntProperty(int def, String key) {
        String val = getProperty(key);
        if (val == null) {
            return def;
        }
        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** As getIntProperty, but a value below 1 gives the default. */
    public static int getPositiveIntProperty(int def, String key) {
        int val = getIntProperty(def, key);
        return val > 0 ? val : def;
    }

    /**
     * Sets or, with a null value, removes a setting. Before load the key counts as a
     * command-line value that the configuration file does not override.
     */
    public static synchronized void setProperty(String key, String value) {
        if (key == null) {
            return;
        }
        if (value == null) {
            props.remove(key);
        } else {
            props.setProperty(key, value);
        }
        if (!loaded) {
            commandLine.add(key);
        } else if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
        if (key.equals("watt.server.localhost")) {
            localHost = null;
        }
    }

    public static void setProperty(String key, Object value) {
        setProperty(key, value == null ? null : value.toString());
    }

    /** The network timeout, watt.net.timeout, in seconds. */
    public static int timeout() {
        return getIntProperty(300, "watt.net.timeout");
    }

    public static String getHttpSecurityRealm() {
        return getProperty("Server", "watt.server.http.securityRealm");
    }

    public static String getHttpAuthEncoding() {
        return getProperty("UTF-8", "watt.server.http.authorizationEncoding");
    }

    /** The lower-case user agents of watt.server.http.reauth.user-agent.list (';' separated). */
    public static ArrayList<String> getReAuthAgentList() {
        ArrayList<String> list = new ArrayList<String>();
        StringTokenizer st = new StringTokenizer(getProperty("", "watt.server.http.reauth.user-agent.list"), ";");
        while (st.hasMoreTokens()) {
            String agent = st.nextToken().trim().toLowerCase();
            if (agent.length() > 0) {
                list.add(agent);
            }
        }
        return list;
    }

    /** Whether the jars in a non-system package's code/jars folder are loaded. */
    public static boolean isPackageJarLoadAllowed() {
        return getBooleanProperty(true, "watt.server.package.jarLoad.allowed");
    }

    /**
     * The local host, named by watt.server.localhost when it is set, else the JVM's local host.
     */
    public static synchronized InetAddress getLocalHost() throws UnknownHostException {
        if (localHost == null) {
            String name = getProperty("watt.server.localhost");
            localHost = (name != null && name.trim().length() > 0) ? InetAddress.getByName(name.trim()) : InetAddress.getLocalHost();
        }
        return localHost;
    }

    /** The value that follows the given option on the command line, or null. */
    private static String getSwitch(String[] args, String option) {
        if (args == null) {
            return null;
        }
        for (int i = 0; i < args.length - 1; i++) {
            if (option.equalsIgnoreCase(args[i])) {
                return args[i + 1];
            }
        }
        return null;
    }

    /** True when "-log -" on the command line sends the server log to the console. */
    public static boolean resolveCommandLineLogSwitch(String[] args) {
        return "-".equals(getSwitch(args, "-log"));
    }

    /** True when the command line asks for the log in JSON ("-logFormat json"). */
    public static boolean isLogFormatJSON(String[] args) {
        return "json".equalsIgnoreCase(getSwitch(args, "-logFormat"));
    }

    /** Records and logs that a changed setting takes effect only after a restart. */
    public static void notifyRestartNeeded(String message) {
        if (message == null || !restartNotes.add(message)) {
            return;
        }
        JournalLogger.logInfo(9999, 26, message);
    }
}
