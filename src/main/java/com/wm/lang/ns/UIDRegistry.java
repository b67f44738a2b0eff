package com.wm.lang.ns;

import com.wm.util.QName;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The services by their universal name (a QName other systems call them by).
 */
public class UIDRegistry {

    private static final ConcurrentHashMap<QName, NSName> names = new ConcurrentHashMap<>();

    private UIDRegistry() {
    }

    /**
     * Registers the universal name for the service; false when another service holds it. A service
     * without a universal name has nothing to register.
     */
    public static boolean register(QName uid, NSName name) {
        if (uid == null || name == null) {
            return true;
        }
        NSName old = names.putIfAbsent(uid, name);
        return old == null || old.equals(name);
    }

    public static NSName find(QName uid) {
        return uid == null ? null : names.get(uid);
    }

    public static boolean unregister(QName uid) {
        return uid != null && names.remove(uid) != null;
    }
}
