/*
 * Holds microservice feature-availability and registry messages, plus configuration-template
 * messages, for the list-bundle base. Two key schemes share one table. The String constants are
 * complete "ISS.0058.<code>" keys used directly as row keys, while the int constants match the
 * number after "58." in the shorter keys.
 */
package com.zallador.is.resources;

import com.wm.util.B2BListResourceBundle;

public class MicroservicesResourceBundle extends B2BListResourceBundle {

    /**
     * Each String constant is itself the lookup key for its row, so changing its value changes the
     * key both callers and the table use.
     */
    public static final String CANT_DETERMINE_AVAILABILIY = "ISS.0058.8001";
    public static final String FEATURE_NOT_AVAILABLE = "ISS.0058.8002";
    public static final String NO_FEATURE_DATA = "ISS.0058.8003";
    public static final String NO_FEATURE_CLASS = "ISS.0058.8004";
    public static final String REGISTRY_ALIAS_NOTFOUND = "ISS.0058.8005";
    public static final String REGISTRY_ALIAS_NOTSUPPORTED = "ISS.0058.8006";
    public static final String REGISTRY_SERVICE_NOTINITIALIZED = "ISS.0058.8007";
    public static final String REGISTRY_SERVICE_REGISTER_FAILED = "ISS.0058.8008";
    public static final String REGISTRY_SERVICE_DEREGISTER_FAILED = "ISS.0058.8009";
    public static final String REGISTRY_SERVICE_QUERY_FAILED = "ISS.0058.8010";
    public static final String REGISTRY_SERVER_TEST_FAILED = "ISS.0058.8011";
    /**
     * Codes are not in declaration order: 8013 comes before 8012. Find the next free code from the
     * highest value, not from the last line.
     */
    public static final String REGISTRY_SERVER_TEST_SUCCEEDED = "ISS.0058.8013";
    public static final String MICROSERVICE_NAME_REQUIRED = "ISS.0058.8012";

    /**
     * These values pair with rows "58.3", "58.4" and "58.5"; rows "58.1" and "58.2" have no
     * constant. Row "58.5" is just {0}, so the caller's own text is shown as given.
     */
    public static final int TEMPLATE_GENERATION_ERROR = 3;
    public static final int TEMPLATE_GENERATION_WARNING = 4;
    public static final int TEMPLATE_GENERATION_MESSAGE = 5;

    protected Object[][] getContents() {
        return contents;
    }

    /**
     * The registration, de-registration and query failure rows take the service name as {0}, a
     * response code as {1} and its detail as {2}. Rows "58.1" and "58.2" take the service, host
     * name and port, and the register row also takes the host IP before the port.
     */
    static final Object[][] contents = {
            { CANT_DETERMINE_AVAILABILIY, "Cannot determine which optional features are available. {0}" },
            { FEATURE_NOT_AVAILABLE, "{0} ({1}) is not available in the installed product." },
            { NO_FEATURE_DATA, "No data was found for {0} in {1}. Cannot determine feature availability." },
            { NO_FEATURE_CLASS, "No \"class\" or \"directory\"was found for {0} in {1}. Cannot determine feature availability." },
            { REGISTRY_ALIAS_NOTFOUND, "Microservice Registry Alias \"{0}\" not found." },
            { REGISTRY_ALIAS_NOTSUPPORTED, "Microservice Registry Type \"{0}\" not supported for Alias \"{1}\"." },
            { REGISTRY_SERVICE_NOTINITIALIZED, "Microservice Registry Service not initialized." },
            { REGISTRY_SERVICE_REGISTER_FAILED, "Microservice Registry Service registration of service \"{0}\" failed. Response code {1} - {2}." },
            { REGISTRY_SERVICE_DEREGISTER_FAILED, "Microservice Registry Service de-registration of service \"{0}\" failed. Response code {1} - {2}." },
            { REGISTRY_SERVICE_QUERY_FAILED, "Microservice Registry Service Query of service \"{0}\" failed. Response code {1} - {2}." },
            { REGISTRY_SERVER_TEST_FAILED, "Microservice Registry Server Ping test failed. Response code {1} - {2}." },
            { REGISTRY_SERVER_TEST_SUCCEEDED, "Microservice Registry Server Ping test successful." },
            { MICROSERVICE_NAME_REQUIRED, "Microservice service name is required input for Consul {0} service." },
            { "58.1", "Registering Microservice service {0} on Hostname:{1} Host IP:{2} Port:{3}." },
            { "58.2", "Deregistering Microservice service {0} on Hostname:{1} Port:{2}." },
            { "58.3", "Error occurred when generating configuration variables template. The error is: {0}" },
            { "58.4", "Warning occurred when generating configuration variables template. The warning is: {0}" },
            { "58.5", "{0}" }
            };

}
