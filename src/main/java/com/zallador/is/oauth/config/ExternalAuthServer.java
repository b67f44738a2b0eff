/*
 * Keeps the external authorization server entries in a static in-memory list, with one JSON file
 * per entry under an "oauth" folder in the server's security directory; each entry is a name-keyed
 * map of settings. init must run first: it creates the file store and loads every file into the
 * list. It also moves any plain client secret into the outbound password manager and masks it in
 * the file. Static lookups then search the list by name, and setAuthorizationServer and
 * removeAuthorizationServer change the list and the matching file together. Instance getters and
 * setters read and write the wrapped map, which getIData hands out only as a deep clone.
 */
package com.zallador.is.oauth.config;

import com.zallador.is.util.ConfigFiles;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.JSONCoder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExternalAuthServer implements IDataCodable
{
    /**
     * Matches a value with at least one character that is not an asterisk, so "******" fails while
     * "abc" or "ab**" matches; a secret that fails is taken as already masked.
     */
    public static final String NON_ASTERISK_REGEX = ".*[^\\*].*";
    
    /**
     * Holds every setting of this entry under the key names below; it stays null until setIData
     * runs, so each getter and setter needs that call first.
     */
    private IDataMap data;
    
    private static final String AUTHSERVERNM = "name";
    private static final String INTROENDPOINT = "introspection_endpoint";
    private static final String CLIENTID = "client_id";
    private static final String CLIENTSECRET = "client_secret";
    private static final String USERNM = "user";
    private static final String KEYSTORE = "keystoreAlias";
    private static final String TRUSTSTORE = "truststoreAlias";
    private static final String KEY = "keyAlias";
    private static final String DEFAULTSCOPE = "defaultScope";
    
    /**
     * Shared by all static methods and assigned only in init; both this and the store are null
     * before init, so any static lookup or change before it fails.
     */
    private static List<ExternalAuthServer> authServerList;
    private static ConfigFiles store;
    
    private static ResourceBundle getBundle()
    {
        return BundleUtil.getBundle("com.zallador.is.resources.OAuthErrorBundle", InvokeState.getCurrentLocale());
    }
    
    public static void init()
    {
        File dir = new File(Server.getResources().getSecurityDir(), "oauth");
        // Each entry is saved as its name plus ".json" in this folder, encoded with the JSON
        // coder.
        store = new ConfigFiles(dir, new JSONCoder(), ".json");
        
        authServerList = buildList();
        handleClientSecretUpdates(authServerList);
    }
    
    /**
     * Reads every stored file into IData and wraps each in a new instance, keeping the order that
     * readAll returns.
     */
    private static List<ExternalAuthServer> buildList()
    {
        List<IData> idataList = new ArrayList<IData>();
        List<ExternalAuthServer> asList = new ArrayList<ExternalAuthServer>();
    
        store.readAll(idataList);
        for(IData idata : idataList)
        {
            ExternalAuthServer as = new ExternalAuthServer();
            as.setIData(idata);
            asList.add(as);
        }
        return asList;
    }
    
    /**
     * For each entry whose secret is present and not all asterisks, this stores the secret in the
     * password manager under name + ".ClientSecret", replaces it with "******" and rewrites the
     * file. A plain secret therefore stays on disk only until the next init. A failure for one
     * entry is logged with a localized message naming its file, and the remaining entries are
     * still handled.
     */
    private static void handleClientSecretUpdates(List<ExternalAuthServer> list)
    {
        Pattern pattern = Pattern.compile(NON_ASTERISK_REGEX);
        for(ExternalAuthServer as : list)
        {
            if(as.getClientSecret() == null)
            {
                continue;
            }
            
            Matcher matcher = pattern.matcher(as.getClientSecret());
            if(!matcher.matches())
            {
                continue;
            }
            // Must match the alias built in getUnencryptedClientSecret, which reads the secret
            // back.
            String pwAlias = as.getAuthServerName() + ".ClientSecret";
            try
            {
                PassmanHelper.savePassword(pwAlias, as.getClientSecret());
                as.setClientSecret("******");
                setAuthorizationServer(as);
            }
            catch(Exception e)
            {
                String msg = BundleUtil.getString(getBundle(), "ISS.0010.8054", as.getAuthServerName() + ".json");
                Server.logError(e, msg);
            }
        }
    }
    
    /**
     * Returns a new list so callers can add or remove items without touching the shared one; the
     * entries themselves are shared.
     */
    public static List<ExternalAuthServer> getList()
    {
        List<ExternalAuthServer> list = new ArrayList<ExternalAuthServer>();
        list.addAll(authServerList);
        return list;
    }
    
    public static ExternalAuthServer[] getArray()
    {
        int size = authServerList.size();
        ExternalAuthServer[] array = new ExternalAuthServer[size];
        return authServerList.toArray(array);
    }
    
    /**
     * Compares names exactly, so a case difference counts as a different server.
     */
    public static boolean exists(String name)
    {
        for(ExternalAuthServer as : authServerList)
        {
            if(as.getAuthServerName().equals(name))
            {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns the first entry with the exact name, or null when none matches.
     */
    public static ExternalAuthServer getAuthorizationServer(String name)
    {
        ExternalAuthServer authServer = null;
        
        for(ExternalAuthServer as : authServerList)
        {
            if(as.getAuthServerName().equals(name))
            {
                authServer = as;
                break;
            }
        }
        
        return authServer;
    }
    
    /**
     * When the name matches, this replaces the entry at the same position; otherwise it appends.
     * It then writes the entry's file in both cases and returns the replaced entry, or null for a
     * new one. The list is changed before the file is written.
     */
    public static ExternalAuthServer setAuthorizationServer(ExternalAuthServer authServer)
    throws IOException
    {
        ExternalAuthServer existingAuthServer = null;
        String name = authServer.getAuthServerName();
        // Counts the entries passed before the match, so set replaces the old entry in place and
        // the list order is kept.
        int index = 0;
        
        for (ExternalAuthServer as : authServerList)
        {
            if(as.getAuthServerName().equals(name))
            {
                existingAuthServer = as;
                break;
            }
            ++index;
        }
        
        if(existingAuthServer == null)
        {
            authServerList.add(authServer); 
        }
        else
        {
            authServerList.set(index, authServer);
        }
        
        store.write(authServer.getAuthServerName(), authServer.getIData());
        
        return existingAuthServer;
    }
    
    public static ExternalAuthServer removeAuthorizationServer(String name)
    throws IOException
    {
        // The entry named by this system property cannot be removed; if the property is unset, no
        // name equals it and removal goes ahead.
        String currentAuthServer = System.getProperty("watt.server.oauth.authServer.alias");
        if(name.equals(currentAuthServer))
        {
            String msg = BundleUtil.getString(getBundle(), "ISS.0010.8056", name);
            throw new IllegalArgumentException(msg);
        }
        
        ExternalAuthServer authServer = null;
        int index = 0;
        
        // Removes only the first entry with the name and deletes its file, returning that entry;
        // when nothing matches it returns null and deletes no file.
        for (ExternalAuthServer as : authServerList)
        {
            if(as.getAuthServerName().equals(name))
            {
                authServer = authServerList.remove(index);
                store.deleteFile(name);
                break;
            }
            ++index;
        }
        return authServer;
    }
    
    public String getAuthServerName()
    {
        return data.getAsNonEmptyString(AUTHSERVERNM);
    }
    
    public void setAuthServerName(String authServerName)
    {
        data.put(AUTHSERVERNM, authServerName);
    }
    
    public String getUserName()
    {
        return data.getAsNonEmptyString(USERNM);
    }
    
    public void setUserName(String userName)
    {
        data.put(USERNM, userName);
    }
    
    public String getIntrospectionEndpoint()
    {
        return data.getAsNonEmptyString(INTROENDPOINT);
    }

    public void setIntrospectionEndpoint(String introspectionEndpoint)
    {
        data.put(INTROENDPOINT, introspectionEndpoint);
    }

    public String getClientId()
    {
        return data.getAsNonEmptyString(CLIENTID);
    }

    public void setClientId(String client_id)
    {
        data.put(CLIENTID, client_id);
    }
    
    public String getClientSecret()
    {
        return data.getAsNonEmptyString(CLIENTSECRET);
    }
    
    /**
     * Reads the real secret from the password manager under the alias used when masking, because
     * the client_secret setting holds only "******" once masked; gives null if nothing is stored
     * for that alias.
     */
    public String getUnencryptedClientSecret()
    throws PasswordManagerException
    {
        String pwAlias = getAuthServerName() + ".ClientSecret";
        return PassmanHelper.getPassword(pwAlias);
    }

    public void setClientSecret(String client_secret)
    {
        data.put(CLIENTSECRET, client_secret);
    }

    public String getKeystoreAlias()
    {
        return data.getAsNonEmptyString(KEYSTORE);
    }

    public void setKeystoreAlias(String keystoreAlias)
    {
        data.put(KEYSTORE, keystoreAlias);
    }

    public String getKeyAlias()
    {
        return data.getAsNonEmptyString(KEY);
    }
    
    public void setKeyAlias(String keyAlias)
    {
        data.put(KEY, keyAlias);
    }

    public String getTruststoreAlias()
    {
        return data.getAsNonEmptyString(TRUSTSTORE);
    }

    public void setTruststoreAlias(String truststoreAlias)
    {
        data.put(TRUSTSTORE, truststoreAlias);
    }
    
    public String getDefaultScope()
    {
        return data.getAsNonEmptyString(DEFAULTSCOPE);
    }
    
    public void setDefaultScope(String defaultScope)
    {
        data.put(DEFAULTSCOPE, defaultScope);
    }

    /**
     * Replaces all settings with the given IData wrapped in a new map; buildList uses this to load
     * each file.
     */
    public void setIData(IData idata)
    {
        data = new IDataMap(idata);
    }
    
    /**
     * Returns a deep clone so callers cannot change this entry's settings. An IOException from
     * cloning is rethrown unchecked with its message and stack trace, but not as the cause.
     */
    @Override
    public IData getIData()
    {
        try
        {
            return IDataUtil.deepClone(data.getIData());
        }
        catch(IOException e)
        {
            RuntimeException re = new RuntimeException(e.getLocalizedMessage());
            re.setStackTrace(e.getStackTrace());
            throw re;
        }
    }
}
