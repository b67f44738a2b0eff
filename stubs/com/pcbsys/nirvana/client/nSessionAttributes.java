package com.pcbsys.nirvana.client;

/**
 * Stand-in for nSessionAttributes of the client library of the Universal Messaging (Nirvana) server, which
 * no package registry serves. Written from what this program calls; a session cannot reach a
 * realm server from here, so connecting fails the way callers handle it.
 */
public class nSessionAttributes {

    private final String[] _rnames;
    private final long _initialRetryCount;
    private String _name;
    private boolean _followTheMaster;
    private String _truststore;
    private String _truststorePassword;
    private String _keystore;
    private String _keystorePassword;
    private String _keyAlias;

    /** Realm URLs, several separated by commas (e.g. nsp://host:9000). */
    public nSessionAttributes(String rnames) throws nIllegalArgumentException {
        this(rnames, 0);
    }

    public nSessionAttributes(String rnames, long initialRetryCount) throws nIllegalArgumentException {
        if (rnames == null || rnames.trim().length() == 0) {
            throw new nIllegalArgumentException("no realm URL");
        }
        _rnames = rnames.split("[,;]");
        for (int i = 0; i < _rnames.length; i++) {
            _rnames[i] = _rnames[i].trim();
        }
        _initialRetryCount = initialRetryCount;
    }

    public nSessionAttributes(String rnames, boolean reconnect) throws nIllegalArgumentException {
        this(rnames, reconnect ? -1 : 0);
    }

    public String[] getRealms() {
        return _rnames.clone();
    }

    public long getInitialRetryCount() {
        return _initialRetryCount;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getName() {
        return _name;
    }

    public void setFollowTheMaster(boolean follow) {
        _followTheMaster = follow;
    }

    public boolean getFollowTheMaster() {
        return _followTheMaster;
    }

    /** Whether the realms are used side by side (several realms given, separated by commas). */
    public boolean isHorizontalScalabilityEnabled() {
        return _rnames.length > 1;
    }

    public void setTruststore(String location, String password) {
        _truststore = location;
        _truststorePassword = password;
    }

    public void setKeystore(String location, String password) {
        setKeystore(location, password, null);
    }

    public void setKeystore(String location, String password, String keyAlias) {
        _keystore = location;
        _keystorePassword = password;
        _keyAlias = keyAlias;
    }

    public String getTruststore() {
        return _truststore;
    }

    public String getKeystore() {
        return _keystore;
    }

    public String toString() {
        return String.join(",", _rnames);
    }
}
