package com.wm.lang.ns.openapi;

import java.util.*;

/**
 * TemplateTree of the namespace model, as its callers use it.
 */
public class TemplateTree {
}
