/*
 * Reads proxy.cnf from the server config directory and uses one enabled entry to set the JVM
 * system properties HPROXY to host:port and HAUTH to user:password. An entry whose alias equals
 * the watt.net.proxy.proxyAlias setting wins. Failing that, an entry marked default is used, but
 * only when that setting is empty. ProxyInfo turns each entry's Values into typed settings, and
 * any exception is logged and not rethrown.
 */
package com.wm.app.b2b.server;

import com.wm.net.ISProxySelector;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.JournalLogger;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Optional;

/**
 * Loads the System proxy properties based on proxy.cnf file
 */
public class SystemProxyPropertyLoader {
    private static final String PROXY_ALIAS      = "watt.net.proxy.proxyAlias";
    /**
     * Read once when the class loads, so later changes to the setting are not seen here.
     */
    private static final String PROXY_ALIAS_NAME = Config.getProperty(PROXY_ALIAS);
    private static final String HPROXY           = "HPROXY";
    private static final String HAUTH            = "HAUTH";

    private SystemProxyPropertyLoader() {
        //prevent instance creation
    }
    
    /**
     * Loads System properties HPROXY and HAUTH based on proxy.cnf file
     */
    public static void setProxySystemProps() {
        try {
            File proxyConfigFile = new File(Server.getConfDir(), "proxy.cnf");
            if(proxyConfigFile.exists()) {
                ValuesRegistry servers = new ValuesRegistry(proxyConfigFile);
                ProxyInfo defaultProxy = null;
                boolean done = false;
                // The first alias that matches the configured name is applied and ends the loop;
                // among default entries, the last one met is kept.
                for(String proxyAlias : servers.getValueKeys()){
                    ProxyInfo proxyInfo = new ProxyInfo((Values)servers.get(proxyAlias));
                    if(proxyInfo.isConfiguredAlias) {
                        setSystemProxyProperties(proxyInfo);
                        done = true;
                        break;
                    } else if(proxyInfo.isDefaultAlias()) {
                        defaultProxy = proxyInfo;
                    }
                }
                //Get default only when configured PROXY_ALIAS_NAME is empty.
                if(ValidationsUtil.isNullOREmpty(PROXY_ALIAS_NAME) && !done && defaultProxy != null) {
                    setSystemProxyProperties(defaultProxy);
                }
            }
        } catch (Exception ex) {
            // Properties set before the failure stay set; the remaining entries are not processed.
            JournalLogger.logError(5, 11, "Exception while setting H(Proxy/Auth) system properties: " + ex);
            Server.logError(ex);            
        }

    }

    /**
     * Set HPROXY,HAUTH system properties when proxy is enabled
     * @param proxyInfo the proxy to take the settings from
     */
    private static void setSystemProxyProperties(ProxyInfo proxyInfo) {
        // A disabled entry sets nothing, even when it is the matched or default one.
        if(proxyInfo.isEnabled) {
            if (!ValidationsUtil.isNullOREmpty(proxyInfo.getHostname()) && proxyInfo.getPort() > 0) {
                // Example: host gw and port 8080 give HPROXY gw:8080; a missing host or a port of
                // 0 or less leaves HPROXY unset.
                System.setProperty(HPROXY, proxyInfo.getHostname().concat(":").concat(String.valueOf(proxyInfo.getPort())));
            }
            if (!ValidationsUtil.isNullOREmpty(proxyInfo.getUsername()) && !ValidationsUtil.isNullOREmpty(proxyInfo.getPassword())) {
                System.setProperty(HAUTH, proxyInfo.getUsername().concat(":").concat(proxyInfo.getPassword()));
            }
        }
    }

    /**
     * Wrapper for Proxy 
     */
    static class ProxyInfo {
        String proxyAlias;
        String protocol;
        String hostname;
        int port;
        String username;
        String handle;
        String password;
        boolean isDefaultAlias;
        boolean isEnabled;
        boolean isConfiguredAlias;

        ProxyInfo(Values proxyDetail) {
                proxyAlias = proxyDetail.getNonEmptyString("proxyAlias");
                protocol = proxyDetail.getNonEmptyString("protocol");
                hostname = proxyDetail.getNonEmptyString("host");
                // The cast requires the port entry to be an Integer.
                port = ISProxySelector.getValidPort((Integer) proxyDetail.get("port"),protocol);
                // The result is discarded. The call throws IllegalArgumentException for a null
                // host or a port outside 0 to 65535, which aborts setProxySystemProps through its
                // catch.
                InetSocketAddress.createUnresolved(hostname,port);
                Optional<String> isDefault = Optional.ofNullable(proxyDetail.getNonEmptyString("isDefault"));
                // Both flags need exact, case-sensitive matches, Y for isDefault and Enabled for
                // status; a missing entry gives false.
                isDefaultAlias = isDefault.isPresent() && isDefault.get().equals("Y");
                Optional<String> enabled = Optional.ofNullable(proxyDetail.getNonEmptyString("status"));
                isEnabled = enabled.isPresent() && enabled.get().equals("Enabled");
                username = proxyDetail.getNonEmptyString("username");
                handle = proxyDetail.getNonEmptyString("handle");
                password = ISProxyManager.getProxyPassword(handle);
                // An entry without an alias never counts as configured, even when the setting is
                // empty too.
                isConfiguredAlias = !ValidationsUtil.isNullOREmpty(proxyAlias) && proxyAlias.equals(PROXY_ALIAS_NAME);
        }

        public String getProtocol() {
            return protocol;
        }

        public String getHostname() {
            return hostname;
        }

        public int getPort() {
            return port;
        }

        public String getUsername() {
            return username;
        }

        public String getHandle() {
                return handle;
        }

        public String getPassword() {
            return password;
        }
        
        public boolean isDefaultAlias() {
            return isDefaultAlias;
        }

        public boolean isEnabled() {
            return isEnabled;
        }
    }
}
