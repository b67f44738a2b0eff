package com.zallador.is.oauth.config;

import java.io.Serializable;
import java.util.AbstractMap;

/**
 * Base of the OAuth configuration records (client registrations, tokens, scopes), which are
 * kept in caches and the database and converted to and from maps of their column values. A
 * record read back for a change is marked as an update.
 */
public abstract class ConfigBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean update;

    protected ConfigBase() {
    }

    /** A record with the values of the map. */
    protected ConfigBase(AbstractMap<String, Object> map) {
        setMap(map);
    }

    /** Takes the values of the record from the map; a null map changes nothing. */
    public abstract void setMap(AbstractMap<String, Object> map);

    /** Puts the values of the record into the map. */
    public abstract void getAsMap(AbstractMap<String, Object> map);

    public boolean isUpdate() {
        return update;
    }

    public void setUpdate(boolean update) {
        this.update = update;
    }
}
