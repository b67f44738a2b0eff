package com.zallador.is.dynamicvariables;

import java.util.Map;
import java.util.Properties;

/**
 * Entry point of dynamic variables for the rest of the server.
 */
public interface IDynamicVariablesManager {

    boolean containsDynamicVariable(String content);

    String replaceDynamicVariable(String content);

    Map<String, String> getDynamicVariables();

    Properties getTemplateProperties();
}
