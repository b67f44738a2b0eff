package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTParamSourceType of the namespace model, as its callers use it.
 */
public enum RESTParamSourceType {
    BODY, QUERY, HEADER;
}
