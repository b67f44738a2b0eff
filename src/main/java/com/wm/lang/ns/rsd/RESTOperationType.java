package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * RESTOperationType of the namespace model, as its callers use it.
 */
public enum RESTOperationType {
    GET, HEAD;
}
