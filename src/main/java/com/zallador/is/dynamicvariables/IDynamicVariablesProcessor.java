package com.zallador.is.dynamicvariables;

import java.util.Map;
import java.util.Properties;

/**
 * Applies the template properties of one asset type (the first part of the property names,
 * e.g. jdbc) to the server's configuration.
 */
public interface IDynamicVariablesProcessor {

    String getType();

    void setProcessorInfo(ProcessorInfo processorInfo);

    ProcessorInfo getProcessorInfo();

    /** Applies the properties of this asset type, with the type prefix removed. */
    void process(Properties properties) throws DynamicVariablesException;

    /** Template names of the deployer that differ from the property names (template to property). */
    Map<String, String> getTemplatePropertyMappings();

    /** The properties of this asset type in the current configuration, for writing a template. */
    Properties getTemplateProperties();

    /** Replaces literal passwords in the properties by a mask. */
    void maskTextPasswords(Properties properties) throws DynamicVariablesException;
}
