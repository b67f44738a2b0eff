package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

/**
 * One comparison operator: builds its Ehcache search Criteria from an attribute and an operand.
 */
public interface ComparisonCreatorintf {

    Criteria create(Attribute<?> left, Object values);
}
