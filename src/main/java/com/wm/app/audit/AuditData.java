package com.wm.app.audit;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * Makes the data that audit logger configurations are kept in.
 */
public class AuditData {

    public static IData create() {
        return IDataFactory.create();
    }
}
