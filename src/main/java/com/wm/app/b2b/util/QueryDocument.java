package com.wm.app.b2b.util;

import java.util.*;

/**
 * QueryDocument of the namespace model, as its callers use it.
 */
public class QueryDocument {
}
