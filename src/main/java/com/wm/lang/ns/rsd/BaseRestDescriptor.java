package com.wm.lang.ns.rsd;

/**
 * What every REST API descriptor node is, whether it describes REST resources (Swagger) or an
 * OpenAPI provider: a node whose API document can be generated and served.
 */
public interface BaseRestDescriptor {
}
