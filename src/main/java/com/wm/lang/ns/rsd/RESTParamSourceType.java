package com.wm.lang.ns.rsd;

/**
 * Where a REST parameter is sent: body, query, header, path or form.
 */
public enum RESTParamSourceType {
    BODY, QUERY, HEADER, PATH, FORM
}
