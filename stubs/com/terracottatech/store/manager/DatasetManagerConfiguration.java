// Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
package com.terracottatech.store.manager;

import com.terracottatech.store.configuration.DatasetConfiguration;

import java.util.Map;

/**
 * Stand-in for the clustered store client (com.terracottatech.store), which no registry serves.
 * No store server can be had here: DatasetManager.using fails its connect with a
 * StoreException, which the callers handle; the types below carry the members they use.
 * <p>
 * The configuration of a dataset manager: whether it connects to a cluster, and its datasets.
 */
public class DatasetManagerConfiguration {

    public enum Type { CLUSTERED, EMBEDDED }

    private final Type type;
    private final Map<String, DatasetInfo<?>> datasets;

    public DatasetManagerConfiguration(Type type, Map<String, DatasetInfo<?>> datasets) {
        this.type = type;
        this.datasets = datasets;
    }

    public Type getType() {
        return type;
    }

    public Map<String, DatasetInfo<?>> getDatasets() {
        return datasets;
    }

    public String toString() {
        return type + " " + datasets.keySet();
    }

    /** One dataset of the configuration: its key type and configuration. */
    public static class DatasetInfo<K extends Comparable<K>> {

        private final com.terracottatech.store.Type<K> type;
        private final DatasetConfiguration configuration;

        public DatasetInfo(com.terracottatech.store.Type<K> type, DatasetConfiguration configuration) {
            this.type = type;
            this.configuration = configuration;
        }

        public com.terracottatech.store.Type<K> getType() {
            return type;
        }

        public DatasetConfiguration getDatasetConfiguration() {
            return configuration;
        }
    }
}
