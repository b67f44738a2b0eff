/*
 * Maps error codes, held as decimal strings from "9001" to "9049", to English message templates
 * for service parameters, document types, schema validation and XML stream reading. Each public
 * constant is a key. The static contents table pairs every key with its text, and the getContents
 * override exposes that table. The getProdComponent and getFacility overrides return fixed values
 * alongside it. Templates carry numbered placeholders such as {0} and {1}, which are filled with
 * values supplied when a message is built.
 */
package com.wm.app.b2b.services.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * ServiceException resource bundle
 */
public class ServiceAllExceptionBundle extends B2BListResourceBundle {
    /**
     * The product component abbreviation.
     */
    @Override
    public String getProdComponent() {
        // The component abbreviation is a constant and does not depend on any state of the bundle.
        return "S";
    }

    /**
     * The general facility code.
     */
    @Override
    public int getFacility() {
        // The facility code is also a fixed literal, so every code in this bundle shares the same
        // facility.
        return 62;
    }


    // Exception Codes
    public static final String SERVICE_ARGUMENT_NULL = String.valueOf(9001);
    /**
     * String.valueOf turns each int into its decimal text, so ILLEGAL_XML_NAME is the key "9002".
     * A key with a leading zero or extra spaces would not match this row.
     */
    public static final String ILLEGAL_XML_NAME = String.valueOf(9002);
    public static final String TOO_MANY_ROOTS = String.valueOf(9003);
    public static final String ILLEGAL_ATTRIBUTE_NAME = String.valueOf(9004);
    public static final String ILLEGAL_ELEMENT_NAME = String.valueOf(9005);
    public static final String RECORD_NOT_FOUND = String.valueOf(9006);
    /**
     * The constants ending in _REC pair with later twins such as COLLECTION_PARA_MUST_BE_NULL
     * (9025). The _REC text names the recordName parameter, and the twin names documentTypeName;
     * otherwise the rule they state is the same.
     */
    public static final String COLLECTION_PARA_MUST_BE_NULL_REC = String.valueOf(9007);
    public static final String MAKEARRAY_PARA_MUST_BE_FALSE_REC = String.valueOf(9008);
    public static final String ARRAY_PARA_MUST_BE_NULL_REC = String.valueOf(9009);
    /**
     * Unlike the others in its group, this code has no documentTypeName twin.
     * DOCUMENTS_PARA_MUST_BE_NULL (9028) covers the documents parameter for that case instead.
     */
    public static final String RECORD_PARA_MUST_BE_NULL = String.valueOf(9010);
    public static final String NO_OUTPUT_SIGNATURE = String.valueOf(9011);
    public static final String NO_RECORD_GEN = String.valueOf(9012);
    public static final String NO_NSNAME_GEN = String.valueOf(9013);
    public static final String FOUND_NESTED_CP = String.valueOf(9014);
    public static final String NO_ELEMENT_DEF_FOUND = String.valueOf(9015);
    public static final String NO_ELEMENT_DEF_NAME_FOUND = String.valueOf(9016);
    /**
     * DOCUMENT_NODE_PARA_NULL and DOCUMENT_NODE_NULL carry different texts. The first refers to a
     * parameter, and the second to the node itself.
     */
    public static final String DOCUMENT_NODE_PARA_NULL = String.valueOf(9017);
    public static final String NO_NSRECORD_GEN = String.valueOf(9018);
    public static final String DOCUMENT_NODE_NULL = String.valueOf(9019);
    public static final String RECORD_ALREADY_EXISTS = String.valueOf(9020);
    public static final String OBJECT_IS_NULL = String.valueOf(9021);
    public static final String OBJECT_DOES_NOT_EXISTS = String.valueOf(9022);
    public static final String CONFORMS_PARA_NULL = String.valueOf(9023);
    public static final String NOT_SUPPORTED = String.valueOf(9024);
    public static final String COLLECTION_PARA_MUST_BE_NULL = String.valueOf(9025);
    public static final String MAKEARRAY_PARA_MUST_BE_FALSE = String.valueOf(9026);
    public static final String ARRAY_PARA_MUST_BE_NULL = String.valueOf(9027);
    public static final String DOCUMENTS_PARA_MUST_BE_NULL = String.valueOf(9028);
    public static final String SCHEMA_DOMAIN_MISMATCH = String.valueOf(9029);
    /**
     * Codes 9030 to 9042 describe cursor-style XML event reading. Their texts name the event
     * states START_ELEMENT, END_ELEMENT and ENTITY_REFERENCE, the element states in which a read
     * is allowed.
     */
    public static final String NO_MORE_EVENTS_AVAILABLE = String.valueOf(9030);
    public static final String OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED = String.valueOf(9031);
    public static final String CURRENT_EVENT_IS_NOT_A_START_ELEMENT = String.valueOf(9032);
    public static final String ELEMENT_IS_NOT_A_TEXT_ONLY_ONE = String.valueOf(9033);
    public static final String CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT = String.valueOf(9034);
    public static final String CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE = String.valueOf(9035);
    public static final String UNEXPECTED_EVENT_TYPE = String.valueOf(9036);
    public static final String ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT = String.valueOf(9037);
    public static final String UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT = String.valueOf(9038);
    public static final String PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT = String.valueOf(9039);
    public static final String CURRENT_STATE_NOT_START_ELEMENT = String.valueOf(9040);
    /**
     * This template takes one argument, the current token, shown in parentheses after "was".
     */
    public static final String EXPECTED_NON_NULL_LOCAL_NAME = String.valueOf(9041);
    /**
     * This template takes two arguments: {0} is the expected local name and {1} is the current
     * one.
     */
    public static final String EXPECTED_LOCAL_NAME_NOT_MATCHING = String.valueOf(9042);
    /**
     * The source and target texts list the accepted Java types by fully qualified name. If the set
     * of accepted types changes, the text has to be changed here by hand.
     */
    public static final String XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE = String.valueOf(9043);
    public static final String XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE = String.valueOf(9044);
    /**
     * The offending character fills {0}, so the message shows the character itself rather than a
     * code for it.
     */
    public static final String INVALID_XML_CHARACTER = String.valueOf(9045);
    public static final String XML_NOT_WELLFORMED = String.valueOf(9046);
    public static final String NS_SAME_NODE_EXISTS = String.valueOf(9047);
    public static final String ILLEGAL_CHARACTER_EXISTS = String.valueOf(9048);
    /**
     * This is the highest code in use. A new code would take the next number and also needs its
     * own row in contents; otherwise the key has no message.
     */
    public static final String JSONSCHEMA_DOCUMENT_NOT_CREATED = String.valueOf(9049);


    /**
     * This override supplies the key/message pairs. Each row is a two-element array of a String
     * key and its template.
     */
    @Override
    public Object[][] getContents() {
        // Each call returns the same static array rather than a copy. Any change made to it is
        // therefore seen by every later use of this table.
        return contents;
    }

    /**
     * Rows are grouped by topic rather than by code number. For example,
     * COLLECTION_PARA_MUST_BE_NULL (9025) sits just before its _REC twin (9007). Each of the 49
     * constants appears here exactly once as a key. The field is package-private, so classes in
     * the same package can read it directly. A template with one placeholder, such as
     * RECORD_NOT_FOUND, needs exactly one argument. Given "a:b", it reads "Illegal parameter
     * value. Document Type "a:b" not found."
     */
    static final Object[][] contents = new Object[][]{

            {SERVICE_ARGUMENT_NULL, "boundNode parameter is null"},
            {ILLEGAL_XML_NAME, "Namespace prefix name \"{0}\" for uri {1} is not legal XML name"},
            {TOO_MANY_ROOTS, "Illegal parameter value. {0} is too many root elements in boundNode.  Number attributes:{1}"},
            {ILLEGAL_ATTRIBUTE_NAME, "Attribute name \"{0}\" is not legal XML name"},
            {ILLEGAL_ELEMENT_NAME, "Element name \"{0}\" is not legal XML name"},
            {RECORD_NOT_FOUND, "Illegal parameter value. Document Type \"{0}\" not found."},
            {COLLECTION_PARA_MUST_BE_NULL, "collect parameter must be null when using documentTypeName parameter"},
            {COLLECTION_PARA_MUST_BE_NULL_REC, "collect parameter must be null when using recordName parameter"},
            {MAKEARRAY_PARA_MUST_BE_FALSE, "MakeArrays parameter must be false when using documentTypeName parameter"},
            {MAKEARRAY_PARA_MUST_BE_FALSE_REC, "MakeArrays parameter must be false when using recordName parameter"},
            {ARRAY_PARA_MUST_BE_NULL, "Arrays parameter must be null when using documentTypeName parameter"},
            {ARRAY_PARA_MUST_BE_NULL_REC, "Arrays parameter must be null when using recordName parameter"},
            {RECORD_PARA_MUST_BE_NULL, "Records parameter must be null when using recordName parameter"},
            {DOCUMENTS_PARA_MUST_BE_NULL, "Documents parameter must be null when using documentTypeName parameter"},
            {NO_OUTPUT_SIGNATURE, "no output signature"},
            {NO_RECORD_GEN, "Internal error: no record generated by makeNSRecord"},
            {NO_NSNAME_GEN, "Internal error: no NSName generated"},
            {FOUND_NESTED_CP, "MakeRules.recursiveCollectRecordRefs found nested ContentParticleSet"},
            {NO_ELEMENT_DEF_FOUND, "MakeRules.findElementDef no element definitions found"},
            {NO_ELEMENT_DEF_NAME_FOUND, "MakeRules.findElementDef name \"{0}\" not found in DTD"},
            {DOCUMENT_NODE_PARA_NULL, "XML node parameter is null"},
            {NO_NSRECORD_GEN, "No NSRecord generated for package \"{0}\" Document Type \"{1}\""},
            {DOCUMENT_NODE_NULL, "XML node is null"},
            {RECORD_ALREADY_EXISTS, "Document Type \"{0}\" already exists."},
            {OBJECT_IS_NULL, "\"object\" is null"},
            {OBJECT_DOES_NOT_EXISTS, "\"{0}\"  - object does not exist"},
            {CONFORMS_PARA_NULL, "conformsTo parameter is null"},
            {NOT_SUPPORTED, "Integration Server does not support this type of object in validation {0}"},
            {SCHEMA_DOMAIN_MISMATCH, "The schema domain of the conformsTo object must match the schemaDomain parameter"},
            {INVALID_XML_CHARACTER, "The character {0} is not allowed in XML."},
            {NO_MORE_EVENTS_AVAILABLE, "No more xml events avaiable"},
            {OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED, "Other than space characters encountered"},
            {ELEMENT_IS_NOT_A_TEXT_ONLY_ONE, "Element is not a text-only one"},
            {CURRENT_EVENT_IS_NOT_A_START_ELEMENT, "Current event is not a START_ELEMENT"},
            {CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT, "Current state not START_ELEMENT or END_ELEMENT"},
            {CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE, "Current state not START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE"},
            {UNEXPECTED_EVENT_TYPE, "Unexpected event type {0}"},
            {ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT, "element text content may not contain START_ELEMENT"},
            {UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT, "unexpected end of document when reading element text content"},
            {PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT, "parser must be on START_ELEMENT to read next text"},
            {CURRENT_STATE_NOT_START_ELEMENT, "Current state not START_ELEMENT"},
            {EXPECTED_NON_NULL_LOCAL_NAME, "Expected non-null local name, but current token not a START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE (was {0})"},
            {EXPECTED_LOCAL_NAME_NOT_MATCHING, "Expected local name '{0}'; current local name '{1}'"},
            {XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE, "xmlSource should be of type 'java.io.InputStream', 'java.io.Reader', 'org.w3c.dom.Node', 'javax.xml.stream.XMLStreamReader' or 'java.lang.String'"},
            {XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE, "xmlTarget should be of type 'java.io.OutputStream', 'java.io.Writer' or 'javax.xml.stream.XMLEventWriter'"},
            {XML_NOT_WELLFORMED, "XML provided is not well-formed or external references encountered while parsing XML - {0}"},
            {NS_SAME_NODE_EXISTS, "Similarly-named node \"{0}\" already in use"},
            {ILLEGAL_CHARACTER_EXISTS, "Illegal Character \"{0}\" exists in the provided input"},
            {JSONSCHEMA_DOCUMENT_NOT_CREATED,"Could not create JSON document type - \"{0}\" "},
    };

}
