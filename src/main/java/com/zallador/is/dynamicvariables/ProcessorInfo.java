package com.zallador.is.dynamicvariables;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * One processor entry of a processors.cnf: its key (the asset type), class, name and the deployer
 * asset type it stands for.
 */
public class ProcessorInfo {

    private final String key;
    private final String className;
    private final String name;
    private final String deployerType;

    public ProcessorInfo(String key, IData data) {
        this.key = key;
        IDataCursor c = data.getCursor();
        this.className = IDataUtil.getString(c, "className");
        String n = IDataUtil.getString(c, "name");
        this.name = n == null ? key : n;
        String d = IDataUtil.getString(c, "deployerType");
        this.deployerType = d == null ? this.name : d;
        c.destroy();
    }

    public String getKey() {
        return key;
    }

    public String getClassName() {
        return className;
    }

    public String getName() {
        return name;
    }

    public String getDeployerType() {
        return deployerType;
    }
}
