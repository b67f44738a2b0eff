package com.wm.lang.ns.rsd;

import java.util.*;

/**
 * CollectionFormat of the namespace model, as its callers use it.
 */
public enum CollectionFormat {
    multi;
}
