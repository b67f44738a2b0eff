package com.wm.lang.ns.rsd;

/**
 * The HTTP methods an operation of a REST descriptor can have.
 */
public enum RESTOperationType {
    GET, HEAD, POST, PUT, DELETE, PATCH, OPTIONS, DEFAULT
}
