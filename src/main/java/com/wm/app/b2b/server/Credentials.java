package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The credentials of a user or group; a presented credential passes when one of the same type
 * accepts its value.
 */
public class Credentials {

    private final List<Credential> list = new ArrayList<Credential>();

    public synchronized void add(Credential c) {
        if (c != null) {
            list.add(c);
        }
    }

    public synchronized boolean check(Credential presented) {
        if (presented == null) {
            return false;
        }
        for (Credential c : list) {
            if (c.getType() == presented.getType() && c.check(presented.getValue())) {
                return true;
            }
        }
        return false;
    }
}
