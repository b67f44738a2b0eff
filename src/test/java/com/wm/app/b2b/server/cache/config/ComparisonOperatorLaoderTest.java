package com.wm.app.b2b.server.cache.config;

import static org.junit.jupiter.api.Assertions.*;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.Or;
import org.junit.jupiter.api.Test;

/** Search criteria built by operator name. */
class ComparisonOperatorLaoderTest {

    @Test
    void andAndOrCombineBothCriteria() {
        ComparisonOperatorLaoder loader = new ComparisonOperatorLaoder();
        Attribute<String> name = new Attribute<String>("name");
        Criteria a = loader.create(name, "a", "eq");
        Criteria b = loader.create(name, "b", "EQ");
        assertArrayEquals(new Criteria[] {a, b}, ((And) loader.create(name, new Object[] {a, b}, "and")).getCriterion());
        assertArrayEquals(new Criteria[] {a, b}, ((Or) loader.create(name, new Object[] {a, b}, "or")).getCriterion());
    }
}
