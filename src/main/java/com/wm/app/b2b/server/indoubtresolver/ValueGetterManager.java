package com.wm.app.b2b.server.indoubtresolver;

import com.wm.app.b2b.server.indoubtresolver.impl.ProcessingStateValueGetter;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.indoubtresolver.impl.ServiceExecutionValueGetter;

/**
 * Makes the value getters of the decision tree's features: the processing state kept in the
 * message history table, and the result of the user's resolution service.
 */
public class ValueGetterManager {

    private static final ValueGetterManager INSTANCE = new ValueGetterManager();

    public static ValueGetterManager getInstance() {
        return INSTANCE;
    }

    private ValueGetterManager() {
    }

    /** @return the getter of the feature, or null for a feature whose value the caller supplies */
    public IFeatureValueGetter createValueGetter(String feature) {
        if (RedeliveryCountInDoubtResolver.FEATURE_TBL_VAL.equals(feature))
            return new ProcessingStateValueGetter();
        if (RedeliveryCountInDoubtResolver.FEATURE_SVC_EXEC.equals(feature))
            return new ServiceExecutionValueGetter();
        return null;
    }
}
