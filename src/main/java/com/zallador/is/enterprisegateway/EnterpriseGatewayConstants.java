/*
 * Collects the fixed strings the gateway uses as keys and values for its rule, filter, DoS, alert
 * and response data, the names of its configuration files, a few default numbers, and the enums
 * that turn threat-limit settings into protector objects. JSONThreatLimit and XMLThreatLimit both
 * implement ThreatLimit, so each constant exposes its configuration key through getLimitName, and
 * its public creator function builds a ThreatProtector from an Integer maximum, over a Jackson
 * JsonParser or a StAX XMLStreamReader. Everything is static final and immutable, so no state is
 * shared and no call order is needed.
 */
package com.zallador.is.enterprisegateway;

import com.fasterxml.jackson.core.JsonParser;
import com.zallador.is.enterprisegateway.processors.threatprotection.ThreatProtector;
import com.zallador.is.enterprisegateway.processors.threatprotection.json.JSONThreatProtectors;
import com.zallador.is.enterprisegateway.processors.threatprotection.xml.XMLThreatProtectors;

import java.util.function.Function;

import javax.xml.stream.XMLStreamReader;

/**
 * This class holds the constants used by the
 * Enterprise Gateway functionality.
 *
 */

public class EnterpriseGatewayConstants {

    //No alert configured email ids
    public static final String EMAIL_ID_LIST = "emailIDs";

    /**
     * These are lower-case strings, while EVT_SUCCESS and EVT_FAILURE below are upper-case, so the
     * two pairs cannot stand in for each other in exact string comparisons.
     */
    public static final String SUCCESS = "success";
    public static final String MESSAGE = "message";
    public static final String STATUS = "status";

    //Security event constants
    public static final String SECURITY_EVENT_TYPE = "ENTERPRISE GATEWAY";
    public static final String EVT_SUCCESS = "SUCCESS";
    public static final String EVT_FAILURE = "FAILURE";

    //Alert Configuration File Constants
    public static final String ALERT_CONFIG_FILENAME = "alertOptions.cnf";
    /**
     * Unlike the camel-case keys around it, this value contains spaces and a period, so any lookup
     * or comparison against it must reproduce that text exactly.
     */
    public static final String NUM_OF_REQUESTS = "No. of requests";
    /**
     * Static final primitives and string literals are compile-time constants that the compiler
     * copies into the classes that read them, so changing a value here requires recompiling those
     * classes as well.
     */
    public static final int DEFAULT_INTERVAL = 60;
    public static final int DEFAULT_NUM_REQUESTS = 1;

    //Rule Configuration File Constants
    public static final String RULE_NAME = "ruleName";
    public static final String RULE_TYPE = "ruleType";
    public static final String RULE = "rule";
    public static final String RULE_DESCRIPTION = "ruleDescription";
    public static final String IS_RULE_ENABLED = "isRuleEnabled";
    public static final String APPLIES_TO = "appliesTo";
    public static final String REQUEST_TYPE = "requestType";
    public static final String CUSTOM_DIRECTIVES = "customDirectives";
    public static final String RESOURCE_PATH = "resourcePath";
    /**
     * The upper-case action values DENY, ALERT and NONE are declared further down, among the DoS
     * constants.
     */
    public static final String ACTION = "action";
    public static final String ERROR_MESSAGE = "customErrorMessage";
    public static final String IS_OAUTH_ENABLED = "isOAuthEnabled";
    public static final String IS_REQUIRE_OAUTH_CREDENTIALS = "isRequireOAuthCredentials";
    public static final String IS_DOS_ENABLED = "isDOSEnabled";
    public static final String LIMIT_BY = "limitBy";
    public static final String OPERATION="operation";
    public static final String COPYRULEOPERATION="copyRule";
    public static final String REQUESTS_PER_SECONDS = "requestsPerSeconds";
    public static final String IN_PROGRESS_REQUESTS = "inProgressRequests";
    /**
     * Default number paired with the IN_PROGRESS_REQUESTS key on the line above.
     */
    public static final int DEFAULT_IN_PROGRESS_REQUESTS = 10;
    public static final String WHEN_LIMIT_EXCEEDS = "whenLimitExceeds";
    public static final String IS_MESSAGE_SIZE_ENABLED = "isMessageSizeEnabled";
    public static final String MAX_MESSAGE_SIZE = "maximumMessageSize";
    public static final String MAX_CHUNK_SIZE = "maximumChunkSize";
    public static final int DEFAULT_MAX_MESSAGE_SIZE = 1;
    public static final int DEFAULT_MAX_CHUNK_SIZE = 1;
    public static final String CREATED_BY = "createdBy";

    //Rule Set Interceptor Constants
    public static final String RULE_SET_CONFIG_FILENAME = "enterpriseGatewayRules.cnf";

    //DoS Configuration File Constants
    public static final String DOS_CONFIG_FILENAME = "deniedIPAddressList.cnf";
    public static final String FILTER_NAME = "filterName";
    public static final String FILTERS = "Filters";
    /**
     * Filter names mix casing: the first three start upper-case ("OAuthFilter") and the rest
     * lower-case ("sqlInjectionFilter"); the case must be kept as written, since String equality
     * is case-sensitive.
     */
    public static final String OAUTH_FILTER = "OAuthFilter";
    public static final String DOS_FILTER = "DoSFilter";
    public static final String MSG_SIZE_LIMIT_FILTER = "MsgSizeLimitFilter";
    public static final String MOBILE_APP_FILTER = "mobileAppProtectionFilter";
    public static final String SQL_INJECTION_FILTER = "sqlInjectionFilter";
    public static final String ANTI_VIRUS_FILTER = "antiVirusFilter";
    public static final String JSON_THREAT_PROTECTION_FILTER = "jsonThreatProtectionFilter";
    public static final String XML_THREAT_PROTECTION_FILTER = "xmlThreatProtectionFilter";
    public static final String CUSTOM_FILTER = "customFilter";
    public static final String FILTER_PARENT_RULE_NAME = "parentRuleName";
    /**
     * A single generic flag key, "isEnabled", which is separate from the per-feature keys such as
     * isDOSEnabled and isJSONThreatProtectionEnabled.
     */
    public static final String IS_FILTER_ENABLED = "isEnabled";
    public static final String IS_PAYLOAD_CLONE = "payloadClone";
    public static final String IS_JSON_THREAT_PROTECTION_ENABLED = "isJSONThreatProtectionEnabled";
    public static final String APPLICABLE_CONTENT_TYPES_FOR_JSON = "applicableContentTypesForJson";
    public static final String IS_XML_THREAT_PROTECTION_ENABLED = "isXMLThreatProtectionEnabled";
    public static final String APPLICABLE_CONTENT_TYPES_FOR_XML = "applicableContentTypesForXml";
    public static final String DENY_RULE_LIST = "denyRuleList";
    public static final String ALERT_RULE_LIST = "alertRuleList";
    public static final String DOS_RULE_LIST = "dosRuleList";
    public static final String DENIED_IP_LIST = "deniedIPList";
    public static final String DENY_ACTION = "DENY";
    public static final String ALERT_ACTION = "ALERT";
    public static final String NONE_ACTION = "NONE";
    /**
     * A human-readable list, not a character set: "(blank space)" stands for the space character,
     * and the Java escapes yield one backslash and one double quote. Splitting it on spaces would
     * give the tokens "(blank" and "space)" rather than a space, so it cannot be used directly as
     * a list of characters.
     */
    public static final String SPECIAL_CHAR_LIST = "(blank space) ? ~ ` ! @ # $ % ^ & * ( ) - + = { } | [ ] \\ : \" ; ' < > , /";

    //DoS maximum requests block interval constants
    public static final String MAX_REQUESTS = "maximumRequests";
    public static final String BLOCK_INTERVAL = "blockInterval";
    public static final String BLOCK = "Block";

    //Enterprise Gateway Alert Constants
    public static final String INDEX = "index";
    public static final String ALERT_OPTION = "alertOption";
    public static final String ALERT_ON_EVERY = "alertOnEvery";
    public static final String ALERT_INTERVAL = "alertInterval";
    public static final String ALERT_SETTINGS = "alertSettings";
    public static final String ALERT_TYPE = "alertType";
    public static final String ALERT_EMAIL_TO = "emailTo";
    public static final String FLOW_SERVICE_NAME = "flowServiceName";
    /**
     * Holds the same string, "runAsUser", as RUN_AS_USER in the custom filter constants, so both
     * constants select the same key in any map they are applied to.
     */
    public static final String USER_NAME = "runAsUser";
    /**
     * Alert type values are mixed-case ("Email", "flowService", "None"), and "None" differs from
     * NONE_ACTION's "NONE", so the two cannot be compared as equal.
     */
    public static final String EMAIL_ALERT_TYPE = "Email";
    public static final String FLOW_SERVICE_ALERT_TYPE = "flowService";
    public static final String NONE_ALERT_TYPE = "None";

    //Enterprise Gateway Request types
    public static final String REQ_TYPE_INVOKE = "INVOKE";
    public static final String REQ_TYPE_REST = "REST";
    public static final String REQ_TYPE_SOAP = "SOAP";
    public static final String REQ_TYPE_ALL = "ALL";
    public static final String REQ_TYPE_CUSTOM = "CUSTOM";

    //Enterprise Gateway Rule Type
    public static final String GLOBALIP = "GLOBALIP";
    public static final String IP     =  "IP";

    //Enterprise Gateway DOS Rule
    public static final String DOS_RULE_NAME_GLOBAL = "GlobalDoSRule";
    public static final String DOS_RULE_NAME_IP = "DoSRuleByIP";

    //Trusted IP Constants
    public static final String TRUSTED_IP_RANGE = "trustedIPRange";

    // Mobile Application Protection Filter Constants
    public static final String MOBILE_APP_DEVICE_TYPES = "mobileAppDeviceTypes";
    public static final String MOBILE_APP_NAME = "applicationName";
    public static final String NO_OF_PROPERTIES = "noOfProperties";
    public static final String MOBILE_DEVICE_TYPE = "deviceType";
    public static final String CONDITION = "condition";
    public static final String MOBILE_APP_VERSION = "applicationVersion";
    public static final String MOBILE_APPLICATIONS = "mobileApplications";
    public static final String IS_MOBILE_APP_PROTECTION_ENABLED = "isMobileAppProtectionEnabled";

    // Sql Injection Filter Constants
    public static final String IS_SQL_INJECTION_FILTER_ENABLED = "isSQLInjectionFilterEnabled";
    public static final String IS_DB_SQL_INJECTION_FILTER_ENABLED = "isDBSQLInjectionEnabled";
    public static final String IS_STD_SQL_INJECTION_FILTER_ENABLED = "isStdSQLInjectionEnabled";
    /**
     * Key whose name matches the SQLInjectionDBList enum at the end of this class.
     */
    public static final String SQL_INJECTION_DB_LIST = "SQLInjectionDBList";
    public static final String SQL_INJECTION_PARAMETERS = "SQLInjectionParameters";

    // Anti Virus Filter Constants
    public static final String IS_ANTIVIRUS_SCAN_FILTER_ENABLED = "isAntiVirusScanEnabled";
    public static final String ICAP_ENGINE_NAME = "icapEngineName";
    public static final String ICAP_HOST = "icapHost";
    /**
     * Like every other constant in this group, this is only the key name; the port value itself is
     * not defined here.
     */
    public static final String ICAP_PORT = "icapPort";
    public static final String ICAP_SERVICE = "icapService";

    //Custom filter constants
    public static final String IS_CUSTOM_FILTER_ENABLED = "isCustomFilterEnabled";
    public static final String CUSTOM_SERVICE_NAME = "customServiceName";
    public static final String RUN_AS_USER  = "runAsUser";

    // New line
    public static final String NEWLINE = "\n";

    /**
     * Enumeration defining the set of possible JSON limits for threat protections that can be made
     */
    @SuppressWarnings("unchecked")
    public enum JSONThreatLimit implements ThreatLimit{
        /**
         * Each constant pairs a configuration key with a lambda that calls a constructor, so every
         * apply builds a new protector. For example, MAX_STRING_LENGTH.creator.apply(100) returns
         * a new StringLengthProtector(100), and a second call returns another instance.
         */
        MAX_STRING_LENGTH("maxStringLength", (max) -> new JSONThreatProtectors.StringLengthProtector(max)),
        MAX_CONTAINER_DEPTH("maxContainerDepth",(max)-> new JSONThreatProtectors.ContainerDepthProtector(max)),
        MAX_OBJ_ENTRY_COUNT("maxObjectEntryCount",(max)-> new JSONThreatProtectors.ObjectEntryCountProtector(max)),
        MAX_ARRAY_ELEMENT_COUNT("maxArrayElementCount",(max)-> new JSONThreatProtectors.ArrayElementCountProtector(max)),
        MAX_OBJ_ENTRY_NAME_LENGTH("maxObjectEntryNameLength",(max)-> new JSONThreatProtectors.ObjectEntryNameLengthProtector(max));

        private final String limitName;

        /**
         * Public and final, so callers read it directly; the wildcard lets them obtain a
         * ThreatProtector<JsonParser> from apply without knowing the concrete protector class.
         */
        public final Function<Integer, ? extends ThreatProtector<JsonParser>> creator;

        JSONThreatLimit(String limitName, Function<Integer, ? extends ThreatProtector<JsonParser>> creator){
            this.limitName = limitName;
            this.creator = creator;
        }

        /**
         * Returns the configuration key, not the enum name: MAX_STRING_LENGTH.getLimitName() gives
         * "maxStringLength", while name() gives "MAX_STRING_LENGTH". Code that matches settings by
         * key must use this method.
         */
        @Override
        public String getLimitName() {
            return limitName;
        }
    }

    /**
     * Enumeration defining the set of possible XML limits for threat protections that can be made
     */

    @SuppressWarnings("unchecked")
    public enum XMLThreatLimit implements ThreatLimit{
        /**
         * The XML protectors work on a StAX XMLStreamReader rather than a JsonParser, so their
         * creators cannot be mixed with the JSON ones even though both enums implement
         * ThreatLimit.
         */
        MAX_ELEMENT_NAME_LENGTH("maxElementNameLength",(max)-> new XMLThreatProtectors.ElementNameProtector(max)),
        MAX_ATTRIBUTE_NAME_LENGTH("maxAttributeNameLength", (max)-> new XMLThreatProtectors.AttributeNameProtector(max)),
        MAX_NAMESPACE_PREFIX_LENGTH("maxNamespacePrefixLength", (max)-> new XMLThreatProtectors.NamespacePrefixProtector(max)),
        MAX_NODE_DEPTH("maxNodeDepth",(max)-> new XMLThreatProtectors.NodeDepthProtector(max)),
        MAX_ATTRIBUTE_COUNT_PER_ELEMENT("maxAttributeCountPerElement", (max)-> new XMLThreatProtectors.AttributeCountProtector(max)),
        MAX_NAMESPACE_COUNT_PER_ELEMENT("maxNamespaceCountPerElement",(max)-> new XMLThreatProtectors.NamespaceCountProtector(max)),
        MAX_CHILD_COUNT("maxChildCount",(max)->new XMLThreatProtectors.ChildCountProtector(max)),
        MAX_TEXT_LENGTH("maxTextLength",(max)-> new XMLThreatProtectors.TextLengthProtector(max)),
        MAX_ATTRIBUTE_VALUE_LENGTH("maxAttributeValueLength",(max)->new XMLThreatProtectors.AttributeValueLengthProtector(max)),
        MAX_NAMESPACE_URI_LENGTH("maxNamespaceURILength",(max)->new XMLThreatProtectors.NamespaceURIProtector(max)),
        MAX_COMMENT_LENGTH("maxCommentLength",(max)-> new XMLThreatProtectors.CommentLengthProtector(max)),
        MAX_PI_TARGET_LENGTH("maxPITargetLength",(max)->new XMLThreatProtectors.PITargetLengthProtector(max)),
        MAX_PI_DATA_LENGTH("maxPIDataLength",(max)-> new XMLThreatProtectors.PIDataLengthProtector(max)),
        /**
         * The trailing comma before the semicolon is legal Java, so new constants can be added
         * above this line without editing the previous entry.
         */
        ;

        private final String limitName;

        /**
         * As with the JSON enum, callers get a ThreatProtector<XMLStreamReader> from apply, and
         * each call constructs a new protector.
         */
        public final Function<Integer, ? extends ThreatProtector<XMLStreamReader>> creator;

        XMLThreatLimit(String limitName, Function<Integer, ? extends ThreatProtector<XMLStreamReader>> creator){
            this.limitName = limitName;
            this.creator = creator;
        }

        /**
         * Returns the camel-case key: MAX_PI_DATA_LENGTH.getLimitName() gives "maxPIDataLength",
         * not the enum name.
         */
        @Override
        public String getLimitName() {
            return limitName;
        }
    }

    /**
     * Interface to represent a threat protection limit
     */
    public interface ThreatLimit {
        /**
         * Fetches the name of this limit
         */
        public String getLimitName();
    }

    /**
     * valueOf matches constant names exactly, so "SQL_SERVER" resolves to a constant while
     * "SqlServer" throws IllegalArgumentException.
     */
    public enum SQLInjectionDBList {
        /**
         * Declaration order sets ordinal() and the order of values(); NONE is first with ordinal
         * 0, and reordering these constants changes both.
         */
        NONE,
        ORACLE,
        DB2,
        MYSQL,
        SQL_SERVER
    }
}
