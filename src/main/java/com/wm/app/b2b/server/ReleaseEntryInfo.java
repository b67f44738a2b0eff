package com.wm.app.b2b.server;

import com.wm.data.IData;
import java.util.*;

/**
 * ReleaseEntryInfo of the namespace model, as its callers use it.
 */
public class ReleaseEntryInfo {
    private String sourcePkgName;
    private String releaseVersion;
    private String buildNumber;
    private String patchNumbers;
    private String timeStamp;
    private String serverVersion;
    private String jVMVersion;
    private String description;

    public ReleaseEntryInfo(IData arg0) {
    }

    public ReleaseEntryInfo() {
    }

    public String getSourcePkgName() {
        return sourcePkgName;
    }

    public String getReleaseVersion() {
        return releaseVersion;
    }

    public String getBuildNumber() {
        return buildNumber;
    }

    public String getPatchNumbers() {
        return patchNumbers;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getJVMVersion() {
        return jVMVersion;
    }

    public String getDescription() {
        return description;
    }
}
