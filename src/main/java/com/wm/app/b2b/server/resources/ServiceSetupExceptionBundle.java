/*
 * Supplies the message templates for service setup and registration errors, keyed by numeric
 * strings. Each public String constant holds a key that callers pass in. getContents hands back
 * the static contents table, which pairs each of those keys with a template whose {0}, {1} and {2}
 * placeholders are filled with caller arguments. getProdComponent and getFacility give the fixed
 * component code and facility number that go with every message.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class ServiceSetupExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are built with String.valueOf, so 9101 becomes the text "9101" with no facility prefix.
     * The contents rows refer to these constants, not to literals, so a renumbered key stays
     * matched to its template.
     */
    public static final String MISSING_FLOW_XML = String.valueOf(9101);

    public static final String READ_ONLY_FLOW_XML = String.valueOf(9102);

    public static final String UNABLE_TO_WRITE_TO_FLOW_XML = String.valueOf(9103);

    public static final String MISSING_CLASS = String.valueOf(9104);

    public static final String METHOD_NOT_DEFINED = String.valueOf(9105);

    public static final String NO_SUCH_METHOD = String.valueOf(9106);

    public static final String METHOD_IS_NULL = String.valueOf(9107);

    public static final String METHOD_IS_NOT_STATIC = String.valueOf(9107);

    public static final String SVC_NAME_MISSING = String.valueOf(9108);

    public static final String SVC_ALREADY_REGISTERED = String.valueOf(9109);

    public static final String SVC_NAME_ALREADY_USED = String.valueOf(9110);

    public static final String UNABLE_TO_REG_SVC = String.valueOf(9111);

    public static final String DUPE_EVENT_TYPE_NAME = String.valueOf(9112);

    /**
     * The three URL alias keys take different arguments. The first expects a service name, an
     * alias and a path; the second an alias and a path; the third an alias, a package name and a
     * path.
     */
    public static final String URLALIAS_ALREADY_REGISTERED = String.valueOf(9113);

    public static final String URLALIAS_ALREADY_REGISTERED2 = String.valueOf(9114);

    public static final String URLALIAS_ALREADY_REGISTERED3 = String.valueOf(9115);

    public static final String WSD_VERSION_INVALID = String.valueOf(9116);

    @Override
    public String getProdComponent() {
        // The same component code "S" is returned by every bundle in this package that is shown
        // here.
        return "S";
    }

    @Override
    public int getFacility() {
        return 26;
    }

    @Override
    public Object[][] getContents() {
        // Returns the static array itself rather than a copy, so changing an element of the result
        // changes the table for every later lookup.
        return contents;
    }

    /**
     * Each row is a key and a template, and the number of placeholders must match the arguments
     * callers pass. For example, NO_SUCH_METHOD fills {0} with the method name and {1} with the
     * class name, giving "No method run in class Foo".
     */
    static final Object[][] contents = {
            { ServiceSetupExceptionBundle.MISSING_FLOW_XML, "Missing flow.xml" },
            { ServiceSetupExceptionBundle.READ_ONLY_FLOW_XML, "Read only {0}" },
            { ServiceSetupExceptionBundle.UNABLE_TO_WRITE_TO_FLOW_XML, "Unable to write to flow.xml" },
            { ServiceSetupExceptionBundle.MISSING_CLASS, "Missing class {0}" },
            { ServiceSetupExceptionBundle.METHOD_NOT_DEFINED, "Method {0} is not defined with the proper signature" },
            { ServiceSetupExceptionBundle.NO_SUCH_METHOD, "No method {0} in class {1}" },
            { ServiceSetupExceptionBundle.METHOD_IS_NULL, "Method {0} is unexpectedly null" },
            { ServiceSetupExceptionBundle.METHOD_IS_NOT_STATIC, "Method {0} is not static" },
            { ServiceSetupExceptionBundle.SVC_NAME_MISSING, "Unable to create service; Service name missing" },
            { ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "Already registered in {0}" },
            { ServiceSetupExceptionBundle.SVC_NAME_ALREADY_USED, "{0} : Name already used by another service type in {1} package" },
            { ServiceSetupExceptionBundle.UNABLE_TO_REG_SVC, "Unable to register service; Package {0} is not enabled" },
            { ServiceSetupExceptionBundle.DUPE_EVENT_TYPE_NAME,
                    "Document type {0} has failed to load. Duplicate Broker document type name {1} is also referenced by {2}" },
            { ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED,
                    "The HTTP URL alias could not be registered by the service {0}. \"{1}\" is already registered as an alias for the path: {2}" },
            { ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED2,
                    "HTTP URL alias \"{0}\" could not be registered. It is already registered as an alias for the path: {1}" },
            { ServiceSetupExceptionBundle.URLALIAS_ALREADY_REGISTERED3,
                    "HTTP URL alias \"{0}\" could not be registered. It is already registered by package {1} as an alias for the path: {2}" },
            { ServiceSetupExceptionBundle.WSD_VERSION_INVALID, "Invalid version in web service descriptor:{0}" }

    };
}
