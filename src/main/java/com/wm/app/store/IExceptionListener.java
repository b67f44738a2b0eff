package com.wm.app.store;

import com.wm.data.IData;

/**
 * Told when a message listener failed: the record holds the exception (EXCEPTION), the kind and
 * id of the store's owner (TYPE, CONTAINER_ID), the store (STORE_ID) and the endpoint
 * (ENDPOINT_ID).
 */
public interface IExceptionListener {

    void handleException(IData info);
}
