package com.wm.app.b2b.server.ilive;

import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;

/**
 * A user known from a security token of the hosting platform rather than from users.cnf.
 */
public class ILiveUser extends User {

    public ILiveUser(String name) {
        super(name);
        setSource(UGClass.I_LIVE);
    }
}
