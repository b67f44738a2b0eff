package com.zallador.is.wpm.config;

import java.util.Map;

/** A Git repository of the package manager's configuration: its location, user, password and working folder. */
public class GitRepoConfig {

    private final Map<String, Object> values;

    GitRepoConfig(Map<String, Object> values) {
        this.values = values;
    }

    public String getLocation() {
        return get("location");
    }

    public String getUser() {
        return get("user");
    }

    public String getPassword() {
        return get("password");
    }

    public String getWorkingDir() {
        return get("workingDir");
    }

    private String get(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }
}
