package com.zallador.is.wpm.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Map;

/**
 * The package manager's configuration, read from YAML: under "repositories" each alias names a
 * Git repository's location, user, password and workingDir.
 */
public class CoreConfig {

    private final Map<String, Object> repositories;

    @SuppressWarnings("unchecked")
    public CoreConfig(InputStream yaml) throws IOException {
        Map<String, Object> all = yaml == null ? null : new ObjectMapper(new YAMLFactory()).readValue(yaml, Map.class);
        Object repos = all == null ? null : all.get("repositories");
        repositories = repos instanceof Map ? (Map<String, Object>) repos : Collections.<String, Object>emptyMap();
    }

    /** The repository of the alias; null when the configuration has none. */
    @SuppressWarnings("unchecked")
    public GitRepoConfig getRepoConfigByAlias(String alias) {
        Object r = repositories.get(alias);
        return r instanceof Map ? new GitRepoConfig((Map<String, Object>) r) : null;
    }
}
