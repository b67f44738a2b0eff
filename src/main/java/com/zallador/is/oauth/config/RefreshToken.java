/*
 * Carries one refresh token record: its id, the owning token's id, how many refreshes remain, and
 * its creation and last refresh times, plus an optional cache lifetime. setMap and getAsMap copy
 * these to and from a string-keyed map. The static constants name a table and its columns in the
 * same order as the fields. toString renders the record with readable times.
 */
package com.zallador.is.oauth.config;

import com.zallador.is.oauth.ConfigStore;

import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.Date;

public class RefreshToken
extends ConfigBase
{
    // change the serial version UID when making changes to the class that are incompatible.
    private static final long serialVersionUID = 1L;

    public static final String REFRESHTOKEN_TABLE = "IS_OAUTH_REFRESHTOKEN";
    public static String[] REFRESHTOKEN_COLUMNS = { "REFRESHTOKEN_ID", "TOKEN_ID", "REMAINING_REFRESHES", "CREATED_TIME", "LAST_REFRESHED_TIME" };

    private String refresh_token_id;
    private String token_id;
    private int remaining_refreshes;
    private long created_time;
    private long last_refreshed_time;
    /**
     * -1 means no cache lifetime was derived; setMap changes it only for a non-negative TTL.
     */
    private int cacheExpireTime = -1;
    
    public RefreshToken()
    {
        
    }
    public RefreshToken(AbstractMap<String, Object> map)
    {
        setMap(map);
    }

    public void setRefreshTokenId(String refreshTokenId)
    {
        refresh_token_id = refreshTokenId;
    }

    public String getRefreshTokenId()
    {
        return refresh_token_id;
    }
    
    public String getTokenId()
    {
        return token_id;
    }
    
    public void setTokenId(String tokenId)
    {
        token_id = tokenId;
    }
    
    public void setRemainingRefreshes(int remainingRefreshes)
    {
        remaining_refreshes = remainingRefreshes;
    }
    
    public int getRemainingRefreshes()
    {
        return remaining_refreshes;
    }
    
    public long getCreatedTime()
    {
        return created_time;
    }
    
    public void setCreatedTime(long createdTime)
    {
        created_time = createdTime;
    }
    
    public void setLastRefreshedTime(long lastRefreshedTime)
    {
        last_refreshed_time = lastRefreshedTime;
    }
    
    public long getLastRefreshedTime()
    {
        return last_refreshed_time;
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

        // Accepts either key, preferring "refresh_token_id" and falling back to "refresh_token".
        String refreshTokenId = (String)map.get("refresh_token_id");
        if(refreshTokenId == null)
        {
            refreshTokenId = (String)map.get("refresh_token");
        }
        setRefreshTokenId(refreshTokenId);
        setTokenId((String)map.get("token_id"));
        // These two values are unboxed, so the map must hold remaining_refreshes as an Integer and
        // created_time as a Long; if either is missing, a NullPointerException is thrown.
        setRemainingRefreshes((Integer)map.get("remaining_refreshes"));
        setCreatedTime((Long)map.get("created_time"));
        // Optional; when absent the field keeps its current value, which is 0 for a new object.
        Object lastRefresh = map.get("last_refreshed_time");
        if(lastRefresh != null)
        {
            setLastRefreshedTime((Long)lastRefresh);
        }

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

        // Writes the five stored values only; neither expire_time nor the cache lifetime is
        // included, so a round trip through a map does not carry them.
        map.put("refresh_token_id", getRefreshTokenId());
        map.put("token_id", getTokenId());
        map.put("remaining_refreshes", getRemainingRefreshes());
        map.put("created_time", getCreatedTime());
        map.put("last_refreshed_time", getLastRefreshedTime());
        return;
    }
    
    public String toString()
    {
        // Formats in the default time zone; a last refreshed time of 0 prints as the start of the
        // epoch.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuffer sb = new StringBuffer();
        sb.append("{value=");
        sb.append(getRefreshTokenId());
        sb.append(", created=");
        sb.append(sdf.format(new Date(getCreatedTime())));
        sb.append(", lastRefreshed=");
        sb.append(sdf.format(new Date(getLastRefreshedTime())));
        sb.append(", refreshesRemaining=");
        sb.append(getRemainingRefreshes());
        sb.append('}');
        return sb.toString();
    }
}
