package com.zallador.centrasite.appl.framework.beans;

import com.zallador.centrasite.appl.framework.beans.standard.Slot;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An object held in the registry: its key, given when the registry stores it, and its slots
 * (named values beside the bean's own properties).
 */
public abstract class RegistryBean {

    private Key _key;
    private final Collection<Slot> _slots = new ArrayList<Slot>();

    public Key getKey() {
        return _key;
    }

    public void setKey(Key key) {
        _key = key;
    }

    public Collection<Slot> getSlots() {
        return _slots;
    }
}
