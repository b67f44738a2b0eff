package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariablesException;
import com.zallador.is.dynamicvariables.DynamicVariablesHelper;
import com.wm.app.b2b.server.PackageManager;

import java.util.Map;
import java.util.Properties;

/**
 * Sets service properties for the services.
 *
 * The properties are grouped by service and handed to the package manager.
 */
public class ServicePropertiesDynamicVariablesProcessor extends IDataXMLCoderDynamicVariablesProcessor {

	@Override
	public String getType() {
		return "service";
	}

	@Override
	public void process(Properties properties) throws DynamicVariablesException {
		Map<String, Properties> servicesProperties = DynamicVariablesHelper.groupProperties(properties);
		PackageManager.setDynamicServicesProperties(servicesProperties);
	}

}
