package com.zallador.is.dynamicvariables;

import java.util.Map;

/**
 * Resolves the dynamic variables of one prefix (e.g. environment variables).
 */
public interface IDynamicVariablesProvider {

    /** The prefix that marks this provider's variables in a value. */
    String getPrefix();

    /** The content with every variable of this provider replaced by its value. */
    String replaceDynamicVariable(String content);

    /** The variables this provider knows, by name. */
    Map<String, String> getDynamicVariables();
}
