/*
 * Holds the English templates for JSON schema validation messages under facility 164 and product
 * component "C", keyed by two-digit codes. Most keys match the number in a JSVCode constant; for
 * example, JSV02 for "maximum" pairs with "02". Keys "30" to "32" cover general failures, and
 * JsonValidatorEverit formats every validation message through "30", passing the library's error
 * text as {0}. Codes 09, 14, 18, 19, 22 and 24 have no entry.
 */
package com.zallador.is.json.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Bundle class for "JSON Validator"
 */
public class JSONValidatorBundle extends B2BListResourceBundle {
	/**
	 * Returned by getFacility and identifies this bundle's message set.
	 */
	private static final int FAC = 164;

	protected Object[][] getContents() {
		return contents;
	}
	
	public int getFacility()	{
		return FAC;
	}
	
	public String getProdComponent()	{
		return "C";
	}

	/**
	 * The order of placeholders differs between entries, so callers must pass arguments to match
	 * each one. "02" takes the limit as {0} and the instance value as {1}, while "06" takes the
	 * string, its length and then the limit.
	 */
	static final Object[][] contents = {
		{"00", "Unknown"},
		{"01", "Specified instance {0} is not a multiple of {1}."},
		{"02", "Specified numeric instance: {1} is greater than the allowed maximum value: {0}."},
		{"03", "Specified numeric instance is not strictly less than the allowed maximum value: {0}."},
		{"04", "Specified numeric instance: {1} is less than the required minimum value: {0}."},
		{"05", "Specified numeric instance is not strictly greater than the required minimum value: {0}."},
		{"06", "Specified string: {0} of length: {1} is longer than the allowed maximum value: {2}."},
		{"07", "Specified string: {0} of length: {1} is shorter than the required minimum value: {2}."},
		{"08", "Specified string: {0} does not match the ECMA 242 pattern: {1}."},
		{"10", "Schema allows only {0} elements in an array, but the specified instance has {1} elements."},
		{"11", "Schema allows a maximum of {0} elements in an array, but the specified instance has {1} elements."},
		{"12", "Schema requires a minimum of {0} elements in an array, but the specified instance has {1} elements."},
		{"13", "Array must not contain duplicate elements."},
		{"15", "Schema allows a maximum of {0} properties, but the specified object instance has {1} properties."},
		{"16", "Schema requires a minimum of {0} properties, but the specified object instance has {1} properties."},
		{"17", "Specified object instance must have the following required properties: {0}. The following properties are missing: {1}."},
		{"20", "Specified object instance has the following additional properties that the schema does not allow: {0}."},
		{"21", "Property {0} is missing the following required property dependencies: {1}."},
		{"23", "Specified instance value: {0} not found in enumeration with the following possible values: {1}."},
		{"25", "Specified instance type: {0} does not match any of the allowed primitive types: {1}."},
		{"26", "Specified instance failed to match all the required schemas. Matched only {0} out of {1}."},
		{"27", "Specified instance failed to match at least one required schema out of {0}."},
		{"28", "Specified instance failed to match exactly one schema. Matched {0} out of {1}."},
		{"29", "Specified instance should not have matched the schema."},
		{"30", "JSON schema validation failed: {0}"},
		{"31", "Could not validate JSON payload against JSON document type: {0}."},
		{"32", "JSON schema validation failed: {0} is not a valid JSON document type."}
	};
}
