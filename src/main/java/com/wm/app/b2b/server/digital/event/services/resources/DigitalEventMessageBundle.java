/*
 * Supplies the localized message texts for the digital event services facility, pairing numeric
 * message IDs with journal keys and exception keys that resolve to the patterns in the contents
 * table. Callers pick a key constant, and the bundle maps it to a MessageFormat-style pattern
 * whose placeholders hold field names, field types and event type names.
 */
package com.wm.app.b2b.server.digital.event.services.resources;

import com.wm.util.B2BListResourceBundle;

public class DigitalEventMessageBundle extends B2BListResourceBundle {
	private static final int FAC = 159;

	/**
	 * Each int ID has a matching string key below. Journal keys carry the "159." facility prefix,
	 * for example 1 becomes "159.1", while exception keys are the bare number, for example 9003
	 * becomes "9003".
	 */
	public static final int DIGITAL_EVENT_SERVICE_INITIALIZED = 1;
	public static final int DIGITAL_EVENT_SERVICE_UNAVAILABLE = 2;
	public static final int DIGITAL_EVENT_RECURSIVE_DOCUMENT = 9003;
	public static final int DIGITAL_EVENT_MISSING_DOCUMENT = 9004;
	public static final int DIGITAL_EVENT_SERVICE_NOT_INITIALIZED = 9005;
	public static final int DES_UNKNOWN_FIELD_TYPE = 6;
	public static final int DES_INVALID_JAVA_WRAPPER_TYPE = 7;
	public static final int DES_DUPLICATE_FIELD = 8;
	public static final int DES_INVALID_FIELD_NAME = 9;
	public static final int DIGITAL_EVENT_SERVICE_CREATE_REPO_EXCEPTION = 9010;
	public static final int DIGITAL_EVENT_SERVICE_CREATE_EVENT_EXCEPTION = 9011;
	public static final int DES_MISSING_DOCREF = 12;
	public static final int DES_INVALID_ANY_TYPE = 13;

	public static final int LOG_MSG = 9999;

	public static final String JOURNAL_KEY_DIGITAL_EVENT_SERVICE_INITIALIZED = "159.1";
	public static final String JOURNAL_KEY_DIGITAL_EVENT_SERVICE_UNAVAILABLE = "159.2";
	public static final String JOURNAL_KEY_LOG_MSG = "159.9999";
    public static final String JOURNAL_KEY_INVALID_ANY_TYPE = "159.13";

	public static final String EXCEPTION_KEY_DIGITAL_EVENT_RECURSIVE_DOCUMENT = "9003";
	public static final String EXCEPTION_KEY_DIGITAL_EVENT_MISSING_DOCUMENT = "9004";
	public static final String EXCEPTION_KEY_DIGITAL_EVENT_SERVICE_NOT_INITIALIZED = "9005";
	public static final String EXCEPTION_KEY_DIGITAL_EVENT_CREATE_REPO_EXCEPTION = "9010";
	public static final String EXCEPTION_KEY_DIGITAL_EVENT_CREATE_EVENT_EXCEPTION = "9011";
	public static final String EXCEPTION_KEY_DES_UNKNOWN_FIELD_TYPE = "6";
	public static final String EXCEPTION_KEY_DES_INVALID_JAVA_WRAPPER_TYPE = "7";
	public static final String EXCEPTION_KEY_DES_DUPLICATE_FIELD = "8";
	public static final String EXCEPTION_KEY_DES_INVALID_FIELD_NAME = "9";
	public static final String EXCEPTION_KEY_DES_MISSING_DOCREF = "12";
    public static final String EXCEPTION_KEY_DES_INVALID_ANY_TYPE = "13";

	/**
	 * Keys must match the constants above exactly, or lookups miss. In patterns, {0} is the field
	 * or event type name and {1} the offending type, reference or exception. In the 6 and 7
	 * patterns, {2} is the event type, while 8 and 9 put it in {1}. The "159.9999" entry passes
	 * its single argument through unchanged.
	 */
	static final Object[][] contents = { { "159.1", "Digital Event Services Initialized." }, { "159.2", "Digital Event Services are not available." }, { "6", "Field:{0} dropped from Digital Event Type:{2} - Unknown Field Type:{1}" }, { "7", "Field:{0} dropped from Digital Event Type:{2} - Java Wrapper Type is not supported:{1}" }, { "8", "Field:{0} dropped from Digital Event Type:{1} - Duplicate fields not supported" }, { "9", "Field:{0} dropped from Digital Event Type:{1} - Invalid field name" }, { "9005", "Create Digital Event Type:{0} failed- Digital Event Services were not initialized." }, { "9004", "Create Digital Event Type:{0} failed - Missing Document Type :{0}." }, { "9003", "Create Digital Event Type:{0} failed - Digital Event Services do not support recursive document types." }, { "9010", "Create Digital Event Type:{0} failed - Repository Exception:{1}." }, { "9011", "Create Digital Event Type:{0} failed - EventException:{1}." }, { "12", "Field:{0} dropped from Digital Event Type - Document reference does not exist:{1}" }, { "159.13", "Field:{0} dropped from Digital Event - Unsupported Data Type:{1}"}, { "159.9999", "{0}" } };

	/**
	 * Returns the shared static array itself, so entries must not be modified by callers.
	 */
	protected Object[][] getContents() {
		return contents;
	}

	/**
	 * Returns the same facility number, 159, that prefixes the journal keys and is held in FAC.
	 */
	public int getFacility() {
		return 159;
	}

	public String getProdComponent() {
		return "S";
	}
}
