package com.wm.app.b2b.server;

/**
 * A group of users (users.cnf); its members are kept by name, as UGClass keeps them.
 */
public class Group extends UGClass {

    private String sourceName;

    public Group() {
        super();
    }

    public Group(String name) {
        super(name);
    }

    /** The group name, prefixed with "local/" for a local group without a domain. */
    public String getSourceName() {
        if (sourceName == null) {
            String n = getName();
            sourceName = (getSource() == WM && n != null && n.indexOf('\\') == -1) ? "local/" + n : n;
        }
        return sourceName;
    }

    @Override
    public void setSource(int source) {
        super.setSource(source);
        sourceName = null;
    }
}
