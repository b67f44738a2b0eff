package com.zallador.is.oauth.config;

import java.util.AbstractMap;

/**
 * A client registered with the OAuth authorization server: its id, name and version, whether it
 * is confidential (it has a secret) or public, and whether it is enabled.
 */
public class ClientRegistration extends ConfigBase {

    private static final long serialVersionUID = 1L;

    public static final String TYPE_CONFIDENTIAL = "confidential";
    public static final String TYPE_PUBLIC = "public";

    private String client_id;
    private String name;
    private String version;
    private String type = TYPE_CONFIDENTIAL;
    private String client_secret;
    private boolean enabled = true;

    public ClientRegistration() {
    }

    public ClientRegistration(AbstractMap<String, Object> map) {
        setMap(map);
    }

    public String getClientId() {
        return client_id;
    }

    public void setClientId(String clientId) {
        client_id = clientId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** confidential or public. */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getClientSecret() {
        return client_secret;
    }

    public void setClientSecret(String clientSecret) {
        client_secret = clientSecret;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void setMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        setClientId((String) map.get("client_id"));
        setName((String) map.get("name"));
        setVersion((String) map.get("version"));
        if (map.get("type") != null) {
            setType((String) map.get("type"));
        }
        setClientSecret((String) map.get("client_secret"));
        Object e = map.get("enabled");
        if (e != null) {
            setEnabled(e instanceof Boolean ? ((Boolean) e).booleanValue() : Boolean.parseBoolean(e.toString()));
        }
    }

    @Override
    public void getAsMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        map.put("client_id", getClientId());
        map.put("name", getName());
        map.put("version", getVersion());
        map.put("type", getType());
        map.put("client_secret", getClientSecret());
        map.put("enabled", Boolean.valueOf(isEnabled()));
    }
}
