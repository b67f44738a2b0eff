/*
 * Holds a PKCE code challenge and its method, converting them to and from a string-keyed map under
 * their own key names, and builds a lookup key per client and caller address.
 */
package com.zallador.is.oauth.config;

import com.wm.app.b2b.server.InvokeState;

import java.net.InetAddress;
import java.util.AbstractMap;

public class PKCEData
extends ConfigBase
{
    // change the serial version UID when making changes to the class that are incompatible.
    private static final long serialVersionUID = 7553419356207050017L;
    
    String code_challenge;
    String code_challenge_method;
    
    public PKCEData()
    {
    }
    
    public PKCEData(AbstractMap<String, Object> map)
    {
        super(map);
    }
    
    public PKCEData(String code_challenge, String code_challenge_method)
    {
        this.code_challenge = code_challenge;
        this.code_challenge_method = code_challenge_method;
    }
    
    public String getCodeChallenge()
    {
        return code_challenge;
    }
    
    public String getCodeChallengeMethod()
    {
        return code_challenge_method;
    }

    /**
     * Keys missing from the map leave the matching fields null.
     */
    @Override
    public void setMap(AbstractMap<String, Object> map)
    {
        code_challenge = (String) map.get("code_challenge");
        code_challenge_method = (String) map.get("code_challenge_method");
    }
    
    /**
     * A null map is ignored and nothing is written.
     */
    @Override
    public void getAsMap(AbstractMap<String, Object> map)
    {
        if(map == null)
        {
            return;
        }
        
        map.put("code_challenge", code_challenge);
        map.put("code_challenge_method", code_challenge_method);
    }
    
    public static String makePKCEKey(String client_id)
    {
        InetAddress remoteAddr = InvokeState.getCurrentSocket().getInetAddress();
        return client_id + remoteAddr.getHostAddress();
    }
    
}
