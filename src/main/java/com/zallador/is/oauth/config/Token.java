/*
 * Carries one OAuth token record linking a client, owner, grant type, authorization code, token
 * type and the access and refresh token ids, plus its scope names. It also holds a cache lifetime
 * and a flag for a pending database update. setMap fills the record from a map, accepting either a
 * space-separated "scope" string or a "scopes" array, and either id keys or short token keys.
 * getAsMap writes back a fixed set of keys. The constants name a token table and a token-to-scope
 * table with their columns.
 */
package com.zallador.is.oauth.config;

import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.OAuthUtil;
import com.wm.util.text.Strings;

import java.util.AbstractMap;

public class Token
extends ConfigBase
{
    // change the serial version UID when making changes to the class that are incompatible.
    private static final long serialVersionUID = 1L;

    public static final String TOKEN_TABLE = "IS_OAUTH_TOKEN";
    public static String[] TOKEN_COLUMNS = { "TOKEN_ID", "CLIENT_ID", "OWNER_ID", "GRANT_TYPE", "AUTH_CODE", "TOKEN_TYPE", "ACCESSTOKEN_ID", "REFRESHTOKEN_ID" };

    public static final String TOKEN_SCOPE_TABLE = "IS_OAUTH_TOKEN_SCOPE";
    /**
     * Each row pairs a token id with one scope name.
     */
    public static String[] TOKEN_SCOPE_COLUMNS = { "TOKEN_ID", "SCOPE_NAME" };

    private String token_id;
    private String client_id;
    private String[] scopes;
    private String owner_id;
    private String grant_type;
    private String auth_code;
    private String token_type;
    private String access_token_id;
    private String refresh_token_id;    
    /**
     * -1 means no cache lifetime was derived; setMap changes it only for a non-negative TTL.
     */
    private int cacheExpireTime = -1;
    /**
     * Not part of either map; it changes only through its setter.
     */
    private boolean dbUpdatePending = false;

    public Token()
    {
        
    }
    
    public Token(AbstractMap<String, Object> map)
    {
        setMap(map);
    }

    public String getTokenId()
    {
       return token_id;
    }
    
    public void setTokenId(String tokenId)
    {
        token_id = tokenId;
    }

    public String getClientId()
    {
       return client_id;
    }
    
    public void setClientId(String clientId)
    {
        client_id = clientId;
    }
    
    public String[] getScopes()
    {
        return scopes;
    }
    
    /**
     * Joins the scopes with single spaces and trims the last one, so ["read","write"] gives "read
     * write"; a null or empty array gives null.
     */
    public String getScopesAsString()
    {
        String str = null;
        if((scopes != null) && (scopes.length > 0))
        {
            StringBuffer sb = new StringBuffer();
            for(String scope : scopes)
            {
                sb.append(scope);
                sb.append(' ');
            }
            sb.setLength(sb.length()-1);
            str = sb.toString();
        }
        return str;
    }
    
    public void setScopes(String[] scope)
    {
        scopes = scope;
    }
    
    public String getOwnerId()
    {
       return owner_id;
    }
    
    public void setOwnerId(String username)
    {
        owner_id = username;
    }
    
    public void setGrantType(String grantType)
    {
       grant_type = grantType;
    }
    
    public String getGrantType()
    {
       return grant_type;
    }
    
    public void setAuthCode(String auth_code)
    {
        this.auth_code = auth_code;
    }

    public String getAuthCode()
    {
       return auth_code;
    }
    
    public void setTokenType(String tokenType)
    {
       token_type = tokenType;
    }
    
    public String getTokenType()
    {
       return token_type;
    }
    
    public String getAccessTokenId()
    {
       return access_token_id;
    }
    
    public void setAccessTokenId(String accessTokenId)
    {
        access_token_id = accessTokenId;
    }

    public void setRefreshTokenId(String refreshTokenId)
    {
        refresh_token_id = refreshTokenId;
    }

    public String getRefreshTokenId()
    {
       return refresh_token_id;
    }

    public int getCacheExpireTime()
    {
        return cacheExpireTime;
    }
    
    public void setCacheExpireTime(int cacheExpireTime)
    {
        this.cacheExpireTime = cacheExpireTime;
    }

    @Override
    public void setMap(AbstractMap<String, Object> map)
    {
        if(map == null)
        {
            return;
        }
        
        setTokenId((String)map.get("token_id"));
        setClientId((String)map.get("client_id"));
        String[] scopes = null;
        // A non-empty "scope" string takes precedence over any "scopes" array.
        String scope = (String)map.get("scope");
        if(!Strings.isEmpty(scope))
        {
            // URL-decode the scope so '+' becomes a space before splitting.
            if(scope.indexOf('+') > 0)
            {
                // Decoding runs only when a '+' appears after the first character, so "read+write"
                // becomes "read write" and then splits into two scopes.
                scope = OAuthUtil.decodeUrlUTF8(scope);
            }
            // Splits on single spaces.
            scopes = scope.split(" ");
        }
        // Falls back to the array when no scope string was given.
        if(scopes == null)
        {
            scopes = (String[])map.get("scopes");
        }
        setScopes(scopes);
        setOwnerId((String)map.get("owner_id"));
        setGrantType((String)map.get("grant_type"));
        setAuthCode((String)map.get("auth_code"));
        setTokenType((String)map.get("token_type"));
        
        // Prefers "access_token_id" and falls back to "access_token"; the refresh id below follows
        // the same rule.
        String accessTokenId = (String)map.get("access_token_id");
        if(accessTokenId == null)
        {
            accessTokenId = (String)map.get("access_token");
        }
        setAccessTokenId(accessTokenId);
        
        String refreshTokenId = (String)map.get("refresh_token_id");
        if(refreshTokenId == null)
        {
            refreshTokenId = (String)map.get("refresh_token");
        }
        setRefreshTokenId(refreshTokenId);

        // ConfigStore turns the map's expire_time into a TTL; a negative result leaves the cache
        // lifetime unchanged.
        int accessTokTTL = ConfigStore.getInstance().getAccessTokenTTL((Long)map.get("expire_time"));
        if(accessTokTTL >= 0)
        {
            setCacheExpireTime(accessTokTTL);
        }
        return;
    }

    @Override
    public void getAsMap(AbstractMap<String, Object> map)
    {
        if(map == null)
        {
            return;
        }

        // Writes scopes as an array under "scopes", not as the "scope" string, so passing this map
        // back to setMap uses the array fallback. Expire time, cache lifetime and the pending flag
        // are not written.
        map.put("token_id", getTokenId());
        map.put("client_id", getClientId());
        map.put("scopes", getScopes());
        map.put("owner_id", getOwnerId());
        map.put("grant_type", getGrantType());
        map.put("auth_code", getAuthCode());
        map.put("token_type", getTokenType());
        map.put("access_token_id", getAccessTokenId());
        map.put("refresh_token_id", getRefreshTokenId());
        return;
    }

    public void setDbUpdatePending(boolean dbUpdatePending)
    {
        this.dbUpdatePending = dbUpdatePending;
    }

    public boolean isDbUpdatePending()
    {
        return this.dbUpdatePending;
    }
}
