package com.zallador.is.dynamicvariables;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeMap;

/**
 * Helpers of the dynamic variables processing. Templates hold placeholders written ${name}; they
 * are replaced by the property of that name.
 */
public final class DynamicVariablesHelper {

    private static final String BUNDLE = "com.zallador.is.dynamicvariables.DynamicVariablesMessages";
    private static final String MASK = "******";

    private DynamicVariablesHelper() {
    }

    /**
     * The text of a message id with its arguments; without a text the id and the arguments are
     * given as they are.
     */
    public static String getMessage(int id, Object[] args) {
        String key = String.format("ISDV.%04d", id);
        String pattern = null;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            pattern = null;
        }
        if (pattern == null) {
            return args == null || args.length == 0 ? "[" + key + "]" : "[" + key + "] " + Arrays.toString(args);
        }
        return args == null ? pattern : MessageFormat.format(pattern, args);
    }

    /**
     * Groups properties by the part of their name before the first dot; the rest of the name is
     * the key within the group. jdbc.pool1.dbURL=x gives group jdbc with pool1.dbURL=x. Names
     * without a dot are left out.
     */
    public static Map<String, Properties> groupProperties(Properties properties) {
        Map<String, Properties> groups = new TreeMap<>();
        for (String name : properties.stringPropertyNames()) {
            int dot = name.indexOf('.');
            if (dot <= 0 || dot == name.length() - 1) {
                continue;
            }
            String group = name.substring(0, dot);
            groups.computeIfAbsent(group, g -> new Properties())
                    .setProperty(name.substring(dot + 1), properties.getProperty(name));
        }
        return groups;
    }

    /** True for names of secret values (passwords, secrets, credentials). */
    public static boolean isKeyMasked(String key) {
        if (key == null) {
            return false;
        }
        String k = key.toLowerCase();
        return k.contains("password") || k.contains("pswd") || k.contains("secret") || k.contains("credential")
                || k.contains("passphrase");
    }

    /** The properties as text for the log, secret values masked. */
    public static String maskProperties(Properties properties) {
        StringBuilder sb = new StringBuilder();
        for (String name : new java.util.TreeSet<>(properties.stringPropertyNames())) {
            sb.append(name).append('=').append(isKeyMasked(name) ? MASK : properties.getProperty(name))
                    .append(System.lineSeparator());
        }
        return sb.toString();
    }

    /** The value with its dynamic variables resolved, when dynamic variables are initialised. */
    public static String replaceDynamicVariable(String value) {
        IDynamicVariablesManager manager = DynamicVariablesManagerHolder.getDynamicVariablesManager();
        if (value == null || manager == null || !manager.containsDynamicVariable(value)) {
            return value;
        }
        return manager.replaceDynamicVariable(value);
    }

    /**
     * The new value in the type of the value it replaces (Boolean, Integer, Long, Double or
     * text); null when there is no new value.
     */
    public static Object checkDynamicVariablesType(String newValue, Object orgValue) throws DynamicVariablesException {
        if (newValue == null) {
            return null;
        }
        try {
            if (orgValue instanceof Boolean) {
                return Boolean.valueOf(newValue.trim());
            } else if (orgValue instanceof Integer) {
                return Integer.valueOf(newValue.trim());
            } else if (orgValue instanceof Long) {
                return Long.valueOf(newValue.trim());
            } else if (orgValue instanceof Double) {
                return Double.valueOf(newValue.trim());
            }
        } catch (NumberFormatException e) {
            throw new DynamicVariablesException(getMessage(2, new Object[] { newValue, orgValue.getClass().getName() }));
        }
        return newValue;
    }

    /** Replaces ${name} in text by value. */
    public static String substituteSingleString(String text, String name, String value) {
        if (text == null) {
            return null;
        }
        return text.replace("${" + name + "}", value == null ? "" : value);
    }

    private static String substitute(String text, Properties properties) {
        String result = text;
        for (String name : properties.stringPropertyNames()) {
            if (result.contains("${" + name + "}")) {
                result = substituteSingleString(result, name, replaceDynamicVariable(properties.getProperty(name)));
            }
        }
        return result;
    }

    /**
     * A copy of the template with the ${name} placeholders of its text values (at any depth,
     * arrays included) replaced by the properties (dynamic variables resolved).
     */
    public static IData substituteRequiredValues(IData template, Properties properties) throws DynamicVariablesException {
        if (template == null) {
            return null;
        }
        IData copy = IDataFactory.create();
        IDataCursor src = template.getCursor();
        IDataCursor dst = copy.getCursor();
        while (src.next()) {
            dst.insertAfter(src.getKey(), substituteValue(src.getValue(), properties));
        }
        src.destroy();
        dst.destroy();
        return copy;
    }

    private static Object substituteValue(Object value, Properties properties) throws DynamicVariablesException {
        if (value instanceof String) {
            return substitute((String) value, properties);
        } else if (value instanceof IData) {
            return substituteRequiredValues((IData) value, properties);
        } else if (value instanceof IData[]) {
            IData[] src = (IData[]) value;
            IData[] dst = new IData[src.length];
            for (int i = 0; i < src.length; i++) {
                dst[i] = substituteRequiredValues(src[i], properties);
            }
            return dst;
        } else if (value instanceof String[]) {
            String[] src = (String[]) value;
            String[] dst = new String[src.length];
            for (int i = 0; i < src.length; i++) {
                dst[i] = src[i] == null ? null : substitute(src[i], properties);
            }
            return dst;
        }
        return value;
    }

    /** Writes the data as an XML values file. */
    public static void saveXMLFile(IData data, File file) throws DynamicVariablesException {
        try {
            new XMLCoder().writeToFile(file, Values.use(data));
        } catch (IOException e) {
            throw new DynamicVariablesException(getMessage(3, new Object[] { file.getAbsolutePath(), e.getMessage() }), e);
        }
    }
}
