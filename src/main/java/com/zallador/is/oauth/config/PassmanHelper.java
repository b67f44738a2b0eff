/*
 * Stores, reads and deletes secrets in the server's outbound password manager. Each caller alias
 * gets its own handle, formed from the manager's admin handle prefix,
 * ".ExternalAuthorizationServer." and the alias. The manager is fetched once when the class loads,
 * and each public method throws IllegalStateException if it is null.
 */
package com.zallador.is.oauth.config;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

public class PassmanHelper 
{
    private static PasswordManager _pwMgr = OutboundPasswordManager.getPasswordManager();
    /**
     * Sits between prefix and alias in every handle, so isHandle can recognize handles made here.
     */
    static String HANDLE_INFIX = ".ExternalAuthorizationServer.";

    /**
     * Both alias and secret are required; the secret is wrapped in a WmSecureString and stored
     * under the handle built from the alias.
     */
    public static void savePassword(String inAlias, String inPw)
    throws PasswordManagerException
    {
        if ( (inPw == null) || (inAlias == null) )
        {
            throw new IllegalArgumentException("inAlias and inPw are required");
        }
        if ( _pwMgr == null )
        {
            throw new IllegalStateException("No OutboundPasswordManager!");
        }
        
        WmSecureString secPw = new WmSecureString(inPw);
        String handle = createHandle(inAlias);

        _pwMgr.storePassword(handle, secPw);

        return;
    }

    /**
     * Returns null when the manager holds nothing for the handle.
     */
    public static String getPassword(String inAlias)
    throws PasswordManagerException
    {
        if ( inAlias == null )
        {
            throw new IllegalArgumentException("inAlias is required");
        }
        if ( _pwMgr == null )
        {
            throw new IllegalStateException("No OutboundPasswordManager!");
        }

        String pw = null;
        String handle = createHandle(inAlias);
        WmSecureString secPw = _pwMgr.retrievePassword(handle);
        
        if ( secPw != null )
        {
            pw = secPw.toString();
        }
        
        return pw;
    }
    
    /**
     * Returns the manager's answer on whether a password was removed under the handle.
     */
    public static boolean removePassword(String inAlias)
    throws PasswordManagerException
    {
        if ( _pwMgr == null )
        {
            throw new IllegalStateException("No OutboundPasswordManager!");
        }
        
        String handle = createHandle(inAlias);
                    
        return _pwMgr.removePassword(handle);
    }
    
    /**
     * True only for a non-null string that starts with the prefix and infix, as every createHandle
     * result does; null gives false.
     */
    public static boolean isHandle(String str)
    {
        if ( _pwMgr == null )
        {
            throw new IllegalStateException("No OutboundPasswordManager!");
        }
        
        boolean handle = false;
        
        if ( str != null )
        {
            handle = str.startsWith(_pwMgr.adminHandlePrefix() + HANDLE_INFIX);
        }
        
        return handle;
    }
    
    /**
     * For alias "srv.ClientSecret" the handle is the admin prefix followed by
     * ".ExternalAuthorizationServer.srv.ClientSecret".
     */
    private static String createHandle(String inAlias)
    {
        StringBuilder handle = new StringBuilder();
        handle.append(_pwMgr.adminHandlePrefix());
        handle.append(HANDLE_INFIX);
        handle.append(inAlias);
        return handle.toString();
    }
}
