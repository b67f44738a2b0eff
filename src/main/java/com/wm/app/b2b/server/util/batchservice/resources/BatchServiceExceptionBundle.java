/*
 * Maps each batch service message code, one of the constants below, to its text; {0} stands for
 * the missing result set key or the uninitialized cache manager.
 */
package com.wm.app.b2b.server.util.batchservice.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of batch services.
 */
public class BatchServiceExceptionBundle extends B2BListResourceBundle {

    public static final String BATCH_SERVICE_RESULTSETKEY_MISSING = "1";
    public static final String CACHE_CACHE_MANAGER_NOT_INITIALIZED = "2";

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        {BATCH_SERVICE_RESULTSETKEY_MISSING, "The result set key {0} of the batch service is missing."},
        {CACHE_CACHE_MANAGER_NOT_INITIALIZED, "Cache manager {0} is not initialized."},
    };
}
