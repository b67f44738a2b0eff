package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * ParameterType of the namespace model, as its callers use it.
 */
public enum ParameterType {
    BINARY, BASE64, DOCUMENT, DOCUMENT_REF, BYTE, DATE;
}
