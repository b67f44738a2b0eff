/*
 * Supplies the deployer's English message patterns and display names, each stored under a short
 * key string that callers reach through the public constants. The contents table pairs each key
 * with its text. The standard ResourceBundle machinery calls getContents to build its lookup
 * table, then answers getString calls from it. Most patterns carry numbered placeholders such as
 * {0} in the java.text.MessageFormat style, which the caller fills in; the bundle itself stores
 * only text.
 */
package com.wm.app.b2b.server.deployer.resources;

import java.util.ListResourceBundle;

public class DeployerMessageBundle extends ListResourceBundle {
    
    /*
     * API REQUEST RESULT MESSAGES
     */

    public static final String DEPLOY_SUCCESS = "deploySuccess";
    /**
     * Placeholder numbers differ from their printed order: {0} is the success count, {1} the
     * failure count and {2} the shared noun, so arguments (5, 2, "assets") yield "Successfully
     * deployed 5 assets. Could not deploy 2 assets. ..."; EXTRACT_ERROR uses the same order.
     */
    public static final String DEPLOY_ERROR = "deployError";
    public static final String EXTRACT_SUCCESS = "extractSuccess";
    public static final String EXTRACT_ERROR = "extractError";
    /**
     * Lookup matches the key string, not the constant name, so this constant resolves through
     * "extractMessage"; contents refers to the constant rather than a literal, so the two stay
     * linked.
     */
    public static final String EXTRACT_NO_ASSETS = "extractMessage";
    public static final String EXTRACT_NO_ASSETS_FOUND = "extractNoAssetsFound";
    
    /*
     * INVENTORY EXPORTER STATUS MESSAGES
     */
    
    public static final String START_READ_PACKAGES = "startReadPackages";
    /**
     * START_READ_PACKAGES and START_READ_PACKAGE differ only by the trailing s; choosing the wrong
     * one gives the plain "packages {0}" wording instead of the bracketed single name "[{0}]".
     */
    public static final String START_READ_PACKAGE  = "startReadPackage";
    public static final String COMPLETE_WRITE_PACKAGE = "completeWritePackage";
    public static final String NOT_A_PACKAGE = "notAPackage";
    public static final String DONE_WITH_PACKAGES = "doneWithPackages";
    public static final String FILE_ERROR_PACKAGE = "fileErrorPackage";
    
    /*
     *  INVENTORY EXPORTER ERROR MESSAGES
     */

    public static final String DEPLOYER_EXPORT_ERR = "deployerExportErr";
    public static final String ACL_WRITE_ERR = "aclWriteErr";
    public static final String ACL_CONFIG_MISSING = "aclConfigMissing";
    /**
     * Takes three arguments in order: asset name {0}, package name {1}, then error text {2}.
     */
    public static final String ASSET_CREATE_ERR = "assetCreateErr";
    
    /*
     * INVENTORY EXPORTER - ACL PROPERTY MESSAGES
     */
    
    public static final String PROP_MESSAGE_ACL_MAP = "aclMapPropMessage";
    /**
     * Each of the five ACL property messages takes the package name as its only argument, so
     * "PkgA" turns "readAcl for package: {0}" into "readAcl for package: PkgA".
     */
    public static final String PROP_MESSAGE_ACL_BROWSE = "aclBrowsePropMessage";
    public static final String PROP_MESSAGE_ACL_READ = "aclReadPropMessage";
    public static final String PROP_MESSAGE_ACL_WRITE = "aclWritePropMessage";
    public static final String PROP_MESSAGE_ACL_LIST = "aclListPropMessage";


    // INVENTORY EXPORTER - EXTENSIONS
    public static final String METADATA_SETTINGS_DISPLAY_NAME = "metadataSettings";
    public static final String PROXY_SERVER_SETTINGS_DISPLAY_NAME = "proxyServerSettings";
    public static final String KERBEROS_SETTINGS_DISPLAY_NAME = "kerberosSettings";
    
    // INVENTORY Console
    public static final String DISABLE_BROKER_SETTINGS = "disableBrokerSettings";
    
    /*
     * INVENTORY DEPLOYER - INFO AND ERROR MESSAGES
     */
    
    public static final String CANT_DEL_BUILTIN_ASSET = "cantDeleteBuiltIn";
    public static final String DELETED_ASSET = "deleteAsset";
    public static final String UNABLE_TO_DELETE_ASSET = "unableToDeleteAsset";
    public static final String ASSET_DOES_NOT_EXIST = "assetDoesNotExist";
    public static final String ASSET_NOT_IN_NS = "assetNotInNS";
    public static final String ASSET_TYPE_NOT_SUPPORTED = "assetTypeNotSupported";
    public static final String PORT_CANNOT_BE_DELETED = "portCannotBeDeleted";
    /**
     * The pattern prints {1} before {0}: argument 0 is the asset type and argument 1 the asset
     * name, so ("Port", "p1") gives "Deployer will add or update asset p1 of type Port."
     */
    public static final String DEPLOYER_SIMULATE_INFO = "simulateInfoMessage";
    public static final String DEPLOYER_SIMULATE_WARNING = "warnRunningInSimulateMode";
    public static final String TRIGGER_WITHOUT_SERVICE = "triggerWithoutService";
    public static final String TRIGGER_WITHOUT_DOC_TYPE = "triggerWithoutDocType";
    public static final String CONNECTOR_WITHOUT_CONSUMER = "connectorWithoutConsumer";
    public static final String NO_ASEETS_TO_DEPLOY = "noAssetsToDeploy";
    public static final String REST_RESOURCE_WITHOUT_SERVICE    = "restResourceWithoutService";

    public static final String WEB_SOCKET_WITHOUT_SERVICE = "webSocketWithoutService";

    public static final String GRAPHQL_WITHOUT_SERVICE      = "graphqlWithoutService";
    public static final String GRAPHQL_WITHOUT_DOC_TYPE     = "graphqlWithoutDocType";
    /**
     * The argument is the MQTT connection alias, not the package name.
     */
    public static final String PKG_NOT_PRESENT_IN_TARGET    = "pkgNotPresentInTarget";
    /**
     * The paired text reports updated File Access Control settings for {0}; the escaped double
     * quotes print as literal quote marks around that argument.
     */
    public static final String RESTART_NEEDED_FOR_PROPERTY = "restartNeeded";

    /**
     * ListResourceBundle calls this once, when its lookup table is first needed, rather than on
     * each getString. It throws NullPointerException if any key or value in the array is null.
     */
    @Override
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Each row is a {key, value} pair; getString on a key absent here throws
     * MissingResourceException unless a parent bundle holds it. The constants are compile-time
     * constant strings, so they are already set when this array is built during class
     * initialization. Rows need not follow declaration order.
     */
    static final Object[][] contents = {
        
        {DEPLOY_SUCCESS, "Successfully deployed {0} {1}."},
        {DEPLOY_ERROR, "Successfully deployed {0} {2}. Could not deploy {1} {2}. Check the Integration Server log for details."},
        {EXTRACT_SUCCESS, "Successfully extracted {0} {1}."},
        {EXTRACT_ERROR, "Successfully extracted {0} {2}. Could not extract {1} {2}. Check the log for details."},
        {EXTRACT_NO_ASSETS, "Cannot find configuration files for asset {0}. As a result, Integration Server cannot extract the assets."},
        {EXTRACT_NO_ASSETS_FOUND, "No assets found for asset {0}."},
        {START_READ_PACKAGES, "Starting to read packages {0}."},
        {START_READ_PACKAGE, "Starting to read package [{0}]."},
        {COMPLETE_WRITE_PACKAGE, "Completed creation of ACDL and binary for a package [{0}]."},
        {NOT_A_PACKAGE, "[{0}] is not an Integration Server package."},
        {DEPLOYER_EXPORT_ERR, "Error occurred while exporting {0}: {1}"},
        {DONE_WITH_PACKAGES, "Completed all packages."},
        {FILE_ERROR_PACKAGE, "Failed to check for JAR files in the static folder for package {0}: {1}. Assuming restart is required."},
        {ACL_WRITE_ERR, "Error writing ACL information for package {0}: {1}"},
        {ACL_CONFIG_MISSING, "Configuration data is missing. Cannot export ACL information for package {0}"},
        {ASSET_CREATE_ERR, "Error occurred while creating asset {0} in package {1}: {2}"},
        {PROP_MESSAGE_ACL_MAP, "aclmap for package: {0}"},
        {PROP_MESSAGE_ACL_BROWSE, "browseAcl for package: {0}"},
        {PROP_MESSAGE_ACL_READ, "readAcl for package: {0}"},
        {PROP_MESSAGE_ACL_WRITE, "writeAcl for package: {0}"},
        {PROP_MESSAGE_ACL_LIST, "listAcl for package: {0}"},

        {METADATA_SETTINGS_DISPLAY_NAME, "Metadata Settings"},
        {PROXY_SERVER_SETTINGS_DISPLAY_NAME, "Proxy Server Bypass Settings"},
        {KERBEROS_SETTINGS_DISPLAY_NAME, "Kerberos Settings"},
        {DISABLE_BROKER_SETTINGS, "Disabled Broker configuration."},

        {CANT_DEL_BUILTIN_ASSET, "Cannot delete a built-in system asset: {0}."},
        {DELETED_ASSET, "Deleted asset: {0}."},
        {UNABLE_TO_DELETE_ASSET, "Cannot delete asset: {0}."},
        {ASSET_DOES_NOT_EXIST, "Asset  does not exist, cannot delete asset: {0}."},
        {PORT_CANNOT_BE_DELETED, "Cannot delete port {0} because this port was exported using an older version of Integration Server."},
        {DEPLOYER_SIMULATE_INFO, "Deployer will add or update asset {1} of type {0}."},
        {DEPLOYER_SIMULATE_WARNING, "Executing the simulate operation. Deployer will not deploy the assets to the Integration Server."},
        {ASSET_NOT_IN_NS, "Deployer did not find a node in the Integration Server namespace corresponding to the asset {0}."},
        {ASSET_TYPE_NOT_SUPPORTED, "The asset type {0} is not supported."},
        {TRIGGER_WITHOUT_SERVICE, "Found invalid configuration for Trigger {0}. One of the conditions for the trigger is not associated with the service."},
        {TRIGGER_WITHOUT_DOC_TYPE, "Found invalid configuration for Trigger {0}. One of the conditions for the trigger is not associated with the document type."},
        {CONNECTOR_WITHOUT_CONSUMER, "Found invalid configuration for web service connector {0}. No parent consumer found for the web service connector."},
        {NO_ASEETS_TO_DEPLOY, "Could not find any assets to deploy."},
        {REST_RESOURCE_WITHOUT_SERVICE, "Found invalid configuration for REST Resource {0}. One of the resource operation for the REST resource is not associated with the service."},

        {WEB_SOCKET_WITHOUT_SERVICE, "Found invalid configuration for WebSocket endpoint descriptor {0}. One of the operation is not associated with the service."},

        {GRAPHQL_WITHOUT_SERVICE    ,"Found invalid configuration for GraphQL descriptor {0}. One of the resolver is not associated with the service."},
        {GRAPHQL_WITHOUT_DOC_TYPE   ,"Found invalid configuration for GraphQL descriptor {0}. One of the GraphQL type is not associated with the document type."},
        { PKG_NOT_PRESENT_IN_TARGET, "Package associated with MQTT connection alias {0} does not exist on target server."},
        {RESTART_NEEDED_FOR_PROPERTY, "File Access Control settings have been updated for \"{0}\"."},
    };
}
