package com.zallador.is.dynamicvariables;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Helper class for dynamic variable
 *
 *
 */
public final class DynamicVariablesUtils {

    /**
     * Private constructor for Helper class
     */
    private DynamicVariablesUtils() {
    }

    /**
     * Static maps shared by all callers and filled during processor initialization; they are plain
     * HashMaps with no synchronization.
     */
    private static final Map<String, String> acdlToDynamicVariablesMap = new HashMap<>();
    private static final Map<String, Map<String, String>> propertyNameMappings = new HashMap<>();

    /**
     * Relationship between ACDL asset type and dynamic variable asset type
     *
     * @param deployerAssetType : asset type defined in ACDL.
     * @param dynamicVariablesType : asset type defined in properties file
     */
    public static void addACDLToDynamicVariablesMap(String deployerAssetType, String dynamicVariablesType) {
        acdlToDynamicVariablesMap.put(deployerAssetType, dynamicVariablesType);
    }

    /**
     * Determines if dynamic variables is used for defining the given ACDL
     * asset.
     *
     * @param deployerAssetType : asset type defined in ACDL.
     * @return True if the asset type is used for defining the asset properties,
     * false otherwise.
     */
    public static boolean dynamicVariablesSupported(String deployerAssetType) {
        return acdlToDynamicVariablesMap.containsKey(deployerAssetType);
    }

    /**
     * Gets the dynamic variable asset type corresponding to an ACDL asset type
     *
     * @param deployerAssetType : asset type defined in ACDL. @return Dynamic
     * Variable asset type, if no alternate found, return deployer asset type
     */
    public static String getDynamicVariablesAssetType(String deployerAssetType) {
        // Unmapped types fall back to the deployer type itself.
        return acdlToDynamicVariablesMap.getOrDefault(deployerAssetType, deployerAssetType);
    }

    /**
     * Adds mapping for IS properties defined for an ACDL asset type
     *
     */
    public static void addPropertyMappings(String deployerAssetType, Map<String, String> propertyMappings) {
        // A second registration for the same asset type replaces the earlier mappings.
        propertyNameMappings.put(deployerAssetType, propertyMappings);
    }

    /**
     * Gets the IS property name mappings defined for an ACDL asset type.
     *
     */
    public static Map<String, String> getPropertyMappings(String deployerAssetType) {
        // Returns null for an asset type with no registered mappings.
        return propertyNameMappings.get(deployerAssetType);
    }

}
