package com.zallador.is.dynamicvariables;

/**
 * List of constants used by the Dynamic Variables feature
 *
 *
 */
public final class DynamicVariablesConstants {
    
    /**
     * Private constructor for helper class
     */
    private DynamicVariablesConstants() {
        
    }
    
    /**
     * Variable containing the local path of the template file
     * <br> Example: /opt/zallador/application.properties
     */
    public static final String TEMPLATE_ENV_VARIABLE = "SAG_IS_CONFIG_PROPERTIES";
    
     /**
     * Constant to handle Licence file 
     * <br> Example: SAG_IS_LICENSE_FILE</br>
     */
    public static final String LICENSE_FILE_ENV_VARIABLE = "SAG_IS_LICENSE_FILE";
 
    /**
     * Type name used for services.
     */
    public static final String SERVICES_TYPE = "service";

}
