/*
 * Resolves dynamic variables in "template" properties in place and masks password-like keys.
 * maskTextPasswords hides only literal passwords, while process resolves every value and then
 * masks all password keys.
 */
package com.zallador.is.dynamicvariables.processors;

import com.zallador.is.dynamicvariables.DynamicVariable;
import com.zallador.is.dynamicvariables.DynamicVariablesException;

import java.util.Properties;
import java.util.Set;

public class TemplatePropertiesProcessor extends AbstractDynamicVariablesProcessor {

	@Override
	public String getType() {
		return "template";
	}

	/**
	 * The "password" ending is matched in any case, so "db.Password" matches;
	 * "securityCredentials" and "useSubjectCreds" must match their case exactly.
	 */
	private boolean isPassword(String key){
		if (key != null && (key.toLowerCase().endsWith("password") || key.endsWith("securityCredentials")
				 || key.endsWith("useSubjectCreds")))
			return true;
		else
			return false;
	}
	
	@Override
	public void maskTextPasswords(Properties dynamicProperties) throws DynamicVariablesException{
		// stringPropertyNames returns a set that is not backed by the Properties, so put inside
		// the loop is allowed.
		Set<String> keys = dynamicProperties.stringPropertyNames();
		for (String key : keys){
			// Values that hold a dynamic variable reference stay visible; only literal passwords
			// are replaced with asterisks.
			if (isPassword(key) && !containsDynamicVariable(dynamicProperties.getProperty(key, ""))){
				dynamicProperties.put(key, "*****");
			}
		}
	}

	@Override
	public void process(Properties dynamicProperties) throws DynamicVariablesException {
		Set<String> keys = dynamicProperties.stringPropertyNames();
		for (String key : keys){
			String value = dynamicProperties.getProperty(key, "");
			DynamicVariable variable = processVariable(value);
			// Only values that resolve to something different are written back.
			if (!value.equals(variable.getValue())){
				dynamicProperties.put(key, variable.getValue());
			}
			// Password keys are masked even after they are resolved, so the resolved secret does
			// not stay in the properties.
			if (isPassword(key)){
				dynamicProperties.put(key, "*****");
			}
		}
	}

}
