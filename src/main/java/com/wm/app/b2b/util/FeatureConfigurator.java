package com.wm.app.b2b.util;

import java.io.File;
import java.util.*;

/**
 * FeatureConfigurator of the namespace model, as its callers use it.
 */
public class FeatureConfigurator {
    private String features;
    private String iData;

    public FeatureConfigurator(File arg0) {
    }

    public FeatureConfigurator() {
    }

    public String getFeatures() {
        return features;
    }

    public String getIData() {
        return iData;
    }
}
