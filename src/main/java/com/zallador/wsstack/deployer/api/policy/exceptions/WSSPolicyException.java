/*
 * Thrown by PolicyManager when a policy file cannot be read, a policy id is unknown or a module
 * cannot be engaged. Each constructor passes its arguments unchanged to LocalizedException.
 */
package com.zallador.wsstack.deployer.api.policy.exceptions;

import com.wm.util.LocalizedException;

public class WSSPolicyException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public WSSPolicyException() { super(); }

    public WSSPolicyException(String message) { super(message); }

    public WSSPolicyException(Throwable cause) { super(cause); }

    public WSSPolicyException(String message, Throwable cause) { super(message, cause); }

    public WSSPolicyException(Class bundleClass, String key, String sourceId) { super(bundleClass, key, sourceId); }

    public WSSPolicyException(Class bundleClass, String key, String sourceId, Object[] subs) { super(bundleClass, key, sourceId, subs); }
}
