package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.exceptions.ValueRetrievalException;

import java.util.HashMap;

/**
 * Gets the value of one feature of the in-doubt decision tree when the caller has not supplied it.
 */
public interface IFeatureValueGetter {

    /**
     * @param values the values known so far about the message being resolved
     * @return the feature's value, which selects the next node of the tree
     */
    String getValue(HashMap values) throws ValueRetrievalException;
}
