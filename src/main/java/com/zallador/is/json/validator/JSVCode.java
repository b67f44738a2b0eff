/*
 * Pairs each JSON Schema validation keyword with a numbered code, with JSV00 standing for any
 * keyword that is not recognised. The numbers match the message keys in JSONValidatorBundle.
 */
package com.zallador.is.json.validator;

public enum JSVCode {
	JSV01("multipleOf"),
	JSV02("maximum"),
	JSV03("exclusiveMaximum"),
	JSV04("minimum"),
	JSV05("exclusiveMinimum"),
	JSV06("maxLength"),
	JSV07("minLength"),
	JSV08("pattern"),
	JSV09("items"),
	JSV10("additionalItems"),
	JSV11("maxItems"),
	JSV12("minItems"),
	JSV13("uniqueItems"),
	JSV14("contains"),
	JSV15("maxProperties"),
	JSV16("minProperties"),
	JSV17("required"),
	JSV18("properties"),
	JSV19("patternProperties"),
	JSV20("additionalProperties"),
	JSV21("dependencies"),
	JSV22("propertyNames"),
	JSV23("enum"),
	JSV24("const"),
	JSV25("type"),
	JSV26("allOf"),
	JSV27("anyOf"),
	JSV28("oneOf"),
	JSV29("not") ,
	JSV00("Unknown")
	;
	private String keyword;
	
	JSVCode(String keyword) {
		this.keyword = keyword;
	}
	
	public String  getKeyword() {
		return this.keyword;
	}
	
	/**
	 * Scans the constants in declaration order and returns the first exact, case-sensitive match.
	 * "maxItems" gives JSV11, while "MaxItems" or null gives JSV00.
	 */
	public static JSVCode getCode(String keyword) {
		JSVCode[] codes = JSVCode.values();
		JSVCode foundCode = JSVCode.JSV00;
		for (JSVCode code : codes) {
			if (code.keyword.equals(keyword)) {
				foundCode = code;
				break;
			}
		}
		return foundCode;
	}
	
}
