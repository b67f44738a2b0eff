/*
 * Builds Ehcache search Criteria from an attribute, an operand and an operator name. create
 * upper-cases the name, finds the matching ConditionCreator constant and lets it build the
 * Criteria. Each constant expects a different shape of values: BETWEEN, AND and OR take a
 * two-element array, IN takes an array, ILIKE takes a String, NOT takes a Criteria, and ISNULL and
 * NOTNULL ignore it.
 */
package com.wm.app.b2b.server.cache.config;

import java.util.ArrayList;
import java.util.List;

import net.sf.ehcache.search.Attribute;
import net.sf.ehcache.search.expression.And;
import net.sf.ehcache.search.expression.Criteria;
import net.sf.ehcache.search.expression.EqualTo;
import net.sf.ehcache.search.expression.Not;
import net.sf.ehcache.search.expression.Or;

/**
 * Loader class to create Criterias.
 *
 */
class  ComparisonOperatorLaoder implements ComparisonOperatorLoaderIntf{
	public enum ConditionCreator implements ComparisonCreatorintf {
		AND {
			
			public Criteria create(Attribute<?> left, Object values) {				
				// Values must be an Object array of the two Criteria to combine, as in OR.
				return new And((Criteria)((Object[])values)[0],(Criteria)((Object[])values)[1]);
			}
		},
		BETWEEN {
			
			
			public Criteria create(Attribute left, Object values) {
				// Element 0 is passed as the lower bound and element 1 as the upper bound.
				return left.between(((Object[])values)[0],((Object[])values)[1]);
			}
		},
		EQ {
			
			public Criteria create(Attribute<?> left, Object values) {
				// Built from the attribute's name, so the attribute's type parameter plays no
				// part.
				return new EqualTo(left.getAttributeName(), values);
			}
		},
		GT {
			
			public Criteria create(Attribute left, Object values) {
				return left.gt(values);
			}
		},
		GE {
			
			public Criteria create(Attribute left, Object values) {
				return left.ge(values);
			}
		},
		IN {
			
			public Criteria create(Attribute left, Object values) {
				List<Object>	list = new ArrayList<Object>();
				// Copies each array element into a list because in takes a collection; {"a","b"}
				// becomes [a, b], and an empty array gives an empty list.
				for(int i=0; i < ((Object[])values).length; i++)
					list.add(((Object[])values)[i]);
				return left.in(list);					
			}
		},
		LT {
			
			public Criteria create(Attribute left, Object values) {
				return left.lt(values);
			}
		},

		LE {
			
			public Criteria create(Attribute left, Object values) {
				return left.le(values);
			}
		},

		ILIKE {			
			public Criteria create(Attribute<?> left, Object values) {		
				return left.ilike((String)values);
			}
		},
		
		NOT {			
			public Criteria create(Attribute<?> left, Object values) {		
				// Negates an already built Criteria; the attribute is not used.
				return new Not ((Criteria)values);
			}
		},
		
		NE {			
			public Criteria create(Attribute left, Object values) {		
				return left.ne(values);
			}
		},
		OR {			
			public Criteria create(Attribute<?> left, Object values) {		
				return new Or((Criteria)((Object[])values)[0],(Criteria)((Object[])values)[1]);
			}
		},
		
		ISNULL {			
			public Criteria create(Attribute<?> left, Object values) {		
				return left.isNull();
			}
		},
		NOTNULL {			
			public Criteria create(Attribute<?> left, Object values) {		
				return left.notNull();
			}
		};
	}
	
	public Criteria create(Attribute<?> left, Object values, String operator) {
		// An operator such as "ge" maps to GE and then to left.ge(values); a name with no matching
		// constant makes valueOf throw IllegalArgumentException.
		return ConditionCreator.valueOf(operator.toUpperCase()).create(left, values);
	}
}
