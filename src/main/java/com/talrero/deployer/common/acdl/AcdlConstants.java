package com.talrero.deployer.common.acdl;

/**
 * Names shared by the asset composite descriptors (ACDL) that the deployer reads and writes.
 */
public final class AcdlConstants {

    public static final String ACDL_NS = "http://namespaces.zallador.com/acdl/1.0";

    /**
     * The application namespaces of the runtimes; each knows the name prefixes of the assets that
     * ship with the runtime itself (native assets).
     */
    public enum SAGApplicationNs {
        IS("pub.", "wm.", "com.wm.");

        private final String[] nativePrefixes;

        SAGApplicationNs(String... nativePrefixes) {
            this.nativePrefixes = nativePrefixes;
        }

        public String[] getNativePrefixes() {
            return nativePrefixes.clone();
        }
    }

    private AcdlConstants() {
    }
}
