/*
 * Maps numeric message keys to the text of REST resource validation errors, which getContents
 * passes to the list resource bundle this class extends.
 */
package com.wm.lang.ns.rest.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of REST resources and their validation.
 */
public class RESTV2Bundle extends B2BListResourceBundle {


    public Object[][] getContents() {
        return contents;
    }

    /**
     * Keys are strings and are not consecutive, so a lookup must use the exact key, such as "47".
     * The {n} slots are numbered by argument position, not by where they appear in the text. In
     * "21", argument 0 is the output document and argument 1 is the service, so a caller passes
     * them in that order even though the service comes first in the sentence. In "24" and "26",
     * argument 2 is the service.
     */
    static final Object[][] contents = {
        {"1", "A value for {0} is required."},
        {"2", "Invalid name: {0}"},
        {"3", "Service {0} does not exist."},
        {"5", "URL template {0} is ambiguous with URL template {1} for the HTTP methods {2}."},
        {"6", "HTTP method {0} cannot be mapped to a service."},
        {"7", "Service {0} must have a String input field for each path parameter: {1}"},
        {"10", "URL template {0} repeats the path parameters {1}."},
        {"11", "The URL {0} contains characters that are not supported. {1}"},
        {"13", "Service {0} is in a package that cannot be used for REST resources."},
        {"14", "Service {0} does not allow the HTTP methods {1}."},
        {"16", "URL template {0} has two variables with nothing between them."},
        {"17", "A URL template is registered more than once with the same HTTP methods."},
        {"18", "The base path must start with /."},
        {"19", "Resources of the descriptor register the same URL pattern with different templates."},
        {"20", "Resource {0} has no operations."},
        {"21", "The output of service {1} must have an output document {0}."},
        {"22", "The output of service {0} must have an errors document list."},
        {"23", "The input of service {1} must have an input document {0}."},
        {"24", "The {0} output of service {2} must refer to document type {1}."},
        {"25", "The errors output of service {1} must refer to document type {0}."},
        {"26", "The {0} input of service {2} must refer to document type {1}."},
        {"27", "Service {0} has no signature."},
        {"28", "JSON API resource {0} must have at least one attribute."},
        {"29", "Unique identifier {0} of resource {1} must be a String attribute."},
        {"30", "JSON API resource {0} must have a unique identifier."},
        {"31", "No document type is associated with the URL template of resource {0}."},
        {"47", "REST resource node {0} does not exist."},
        {"105", "The security scheme is not supported."},
    };
}
