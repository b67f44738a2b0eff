/*
 * Thrown by the deployer and service wrappers when Axis2 or the stack configuration fails. Each
 * constructor passes its arguments unchanged to LocalizedException, and the forms taking a
 * Throwable carry the AxisFault being wrapped as the cause.
 */
package com.zallador.wsstack.deployer.api.exceptions;

import com.wm.util.LocalizedException;

public class DynamicDeployerException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public DynamicDeployerException() { super(); }

    public DynamicDeployerException(String message) { super(message); }

    public DynamicDeployerException(Throwable cause) { super(cause); }

    public DynamicDeployerException(String message, Throwable cause) { super(message, cause); }

    public DynamicDeployerException(Class bundleClass, String key, String sourceId) { super(bundleClass, key, sourceId); }

    public DynamicDeployerException(Class bundleClass, String key, String sourceId, Object[] subs) { super(bundleClass, key, sourceId, subs); }
}
