package com.wm.lang.ns.openapi.models;

import java.util.*;

/**
 * ComposedSchema of the namespace model, as its callers use it.
 */
public class ComposedSchema {
    public static final String CompositionType = "CompositionType";
}
