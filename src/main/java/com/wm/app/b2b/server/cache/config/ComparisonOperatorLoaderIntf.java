package com.wm.app.b2b.server.cache.config;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.Criteria;

/**
 * Builds an Ehcache search Criteria from an attribute, an operand and the operator's name.
 */
public interface ComparisonOperatorLoaderIntf {

    Criteria create(Attribute<?> left, Object values, String operator);
}
