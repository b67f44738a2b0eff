package com.zallador.is.oauth.config;

import com.zallador.is.oauth.ConfigStore;

import java.util.AbstractMap;

/**
 * An OAuth access token, mapped to IS_OAUTH_ACCESSTOKEN: its id, the token it belongs to, and
 * when it was created and expires (milliseconds since the epoch). A token replaced by a newer
 * access token of the same token is marked as replaced.
 */
public class AccessToken extends ConfigBase {

    private static final long serialVersionUID = 1L;

    public static final String ACCESSTOKEN_TABLE = "IS_OAUTH_ACCESSTOKEN";
    public static String[] ACCESSTOKEN_COLUMNS = { "ACCESSTOKEN_ID", "TOKEN_ID", "CREATED_TIME", "EXPIRE_TIME" };

    private String access_token_id;
    private String token_id;
    private long created_time;
    private long expire_time;
    private boolean replaced;
    private int cacheExpireTime = -1;
    private transient Token baseToken;

    public AccessToken() {
    }

    public AccessToken(AbstractMap<String, Object> map) {
        setMap(map);
    }

    public String getAccessTokenId() {
        return access_token_id;
    }

    public void setAccessTokenId(String accessTokenId) {
        access_token_id = accessTokenId;
    }

    public String getTokenId() {
        return token_id;
    }

    public void setTokenId(String tokenId) {
        token_id = tokenId;
    }

    public long getCreatedTime() {
        return created_time;
    }

    public void setCreatedTime(long createdTime) {
        created_time = createdTime;
    }

    public long getExpireTime() {
        return expire_time;
    }

    public void setExpireTime(long expireTime) {
        expire_time = expireTime;
    }

    public boolean isReplaced() {
        return replaced;
    }

    public void setReplaced(boolean replaced) {
        this.replaced = replaced;
    }

    /** Seconds the token is kept in the cache; -1 for the cache's own setting. */
    public int getCacheExpireTime() {
        return cacheExpireTime;
    }

    public void setCacheExpireTime(int cacheExpireTime) {
        this.cacheExpireTime = cacheExpireTime;
    }

    /** The token this access token belongs to, when it has been read with it. */
    public Token getBaseToken() {
        return baseToken;
    }

    public void setBaseToken(Token baseToken) {
        this.baseToken = baseToken;
    }

    @Override
    public void setMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        String id = (String) map.get("access_token_id");
        if (id == null) {
            id = (String) map.get("access_token");
        }
        setAccessTokenId(id);
        setTokenId((String) map.get("token_id"));
        Object created = map.get("created_time");
        if (created != null) {
            setCreatedTime(((Number) created).longValue());
        }
        Object expire = map.get("expire_time");
        if (expire != null) {
            setExpireTime(((Number) expire).longValue());
            int ttl = ConfigStore.getInstance().getAccessTokenTTL(Long.valueOf(getExpireTime()));
            if (ttl >= 0) {
                setCacheExpireTime(ttl);
            }
        }
    }

    @Override
    public void getAsMap(AbstractMap<String, Object> map) {
        if (map == null) {
            return;
        }
        map.put("access_token_id", getAccessTokenId());
        map.put("token_id", getTokenId());
        map.put("created_time", getCreatedTime());
        map.put("expire_time", getExpireTime());
    }
}
