package com.wm.app.b2b.util;

import com.wm.data.IData;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The features of the server that are on or off, as a features configuration file (XML values:
 * "features" holding each feature name with true or false) lists them.
 */
public class FeatureConfigurator {

    private final Map<String, Boolean> features = new LinkedHashMap<>();

    /**
     * Reads the file; a missing file gives no features.
     */
    public FeatureConfigurator(File file) throws IOException {
        if (file == null || !file.isFile()) {
            return;
        }
        Values v;
        try (InputStream is = new FileInputStream(file)) {
            v = new XMLCoder().decode(is);
        } catch (InvalidDatatypeException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
        Values f = v.getValues("features");
        if (f != null) {
            for (String k : f.getValueKeys()) {
                Object o = f.get(k);
                features.put(k, o != null && Boolean.parseBoolean(o.toString()));
            }
        }
    }

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public boolean isFeatureEnabled(String name) {
        return Boolean.TRUE.equals(features.get(name));
    }

    public void setFeatureEnabled(String name, boolean enabled) {
        features.put(name, enabled);
    }

    /**
     * Takes the features of another configuration; with override its settings win over ones
     * already here.
     */
    public void mergeFeatures(Map<String, Boolean> other, boolean override) {
        if (other == null) {
            return;
        }
        for (Map.Entry<String, Boolean> e : other.entrySet()) {
            if (override || !features.containsKey(e.getKey())) {
                features.put(e.getKey(), e.getValue());
            }
        }
    }

    /**
     * The features under "features", each name with whether it is on.
     */
    public IData getIData() {
        Values f = new Values();
        for (Map.Entry<String, Boolean> e : features.entrySet()) {
            f.put(e.getKey(), e.getValue());
        }
        Values v = new Values();
        v.put("features", f);
        return v;
    }
}
