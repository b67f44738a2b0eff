/*
 * The exception that AbstractAdapter.execute() declares for running an adapter whose contexts were
 * not set; each constructor passes straight to LocalizedException, including the forms taking a
 * bundle class, message key, source id and substitutions.
 */
package com.zallador.wsstack.adapter.api;

import com.wm.util.LocalizedException;

public class AdapterNotPreparedException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public AdapterNotPreparedException() { super(); }

    public AdapterNotPreparedException(String message) { super(message); }

    public AdapterNotPreparedException(Throwable cause) { super(cause); }

    public AdapterNotPreparedException(String message, Throwable cause) { super(message, cause); }

    public AdapterNotPreparedException(Class bundleClass, String key, String sourceId) { super(bundleClass, key, sourceId); }

    public AdapterNotPreparedException(Class bundleClass, String key, String sourceId, Object[] subs) { super(bundleClass, key, sourceId, subs); }
}
