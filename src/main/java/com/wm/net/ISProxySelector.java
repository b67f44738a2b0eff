/*
 * Chooses proxies for a URI from the alias entries of config/proxy.cnf in the server's config
 * directory. select first tests the host with bypassProxy, then reads the file anew on every call,
 * keeps entries marked isDefault Y whose protocol fits the scheme, and builds an ISProxy for each
 * with a port from getValidPort. A missing host, a skipped host or no fitting alias gives a list
 * holding only Proxy.NO_PROXY, so the result is never empty.
 */
package com.wm.net;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.ISProxyManager;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Selects the proxy server aliases of config/proxy.cnf for a URI: the default aliases whose
 * protocol fits the URI's scheme (any of http, https and socks for sftp and ftp), and no proxy
 * for hosts of watt.net.proxySkipList or when no alias fits.
 */
public class ISProxySelector extends ProxySelector {

    private static final ISProxySelector DEFAULT = new ISProxySelector();

    public static ISProxySelector getDefault() {
        return DEFAULT;
    }

    public List<Proxy> select(URI uri) {
        if (uri == null) {
            throw new IllegalArgumentException("URI is null");
        }
        String host = uri.getHost();
        if (host == null || bypassProxy(host)) {
            return Collections.singletonList(Proxy.NO_PROXY);
        }
        // A null scheme becomes empty and so takes the default branch of fits, which accepts http,
        // https and socks aliases.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        List<Proxy> proxies = new ArrayList<>();
        File conf = new File(Server.getConfDir(), ISProxyManager.PROXY_CONFIG);
        if (conf.exists()) {
            ValuesRegistry servers = new ValuesRegistry(conf);
            for (String alias : servers.getValueKeys()) {
                Object o = servers.get(alias);
                if (!(o instanceof IData)) {
                    continue;
                }
                Values v = Values.use((IData) o);
                String protocol = v.getString("protocol");
                // For example, a URI with scheme https keeps default aliases of protocol https or
                // socks but drops http ones.
                if (!"Y".equals(v.getString("isDefault")) || !fits(scheme, protocol)) {
                    continue;
                }
                String hostName = v.getString("host");
                // A missing port arrives as null, and getValidPort swaps in the protocol's
                // default.
                int port = getValidPort((Integer) v.get("port"), protocol);
                boolean socks = "socks".equalsIgnoreCase(protocol);
                // Only protocol socks yields a SOCKS proxy with a SOCKS version; http and https
                // aliases become HTTP proxies. The address stays unresolved, so no DNS lookup
                // happens here, and the password comes from ISProxyManager by the entry's handle.
                proxies.add(new ISProxy(alias, socks ? Proxy.Type.SOCKS : Proxy.Type.HTTP,
                        InetSocketAddress.createUnresolved(hostName, port), protocol, v.getString("username"),
                        ISProxyManager.getProxyPassword(v.getString("handle")), v.getString("ftpType"),
                        socks ? v.getString("socksVersion") : null, "Enabled".equalsIgnoreCase(v.getString("status"))));
            }
        }
        if (proxies.isEmpty()) {
            proxies.add(Proxy.NO_PROXY);
        }
        return proxies;
    }

    private static boolean fits(String scheme, String protocol) {
        if (protocol == null) {
            return false;
        }
        switch (scheme) {
            case "http":
            case "https":
                return scheme.equalsIgnoreCase(protocol) || "socks".equalsIgnoreCase(protocol);
            default:
                return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol)
                        || "socks".equalsIgnoreCase(protocol);
        }
    }

    public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
    }

    /** Whether the host matches an entry of watt.net.proxySkipList ("*" matches any characters). */
    public static boolean bypassProxy(String host) {
        if (host == null) {
            return false;
        }
        String list = Config.getProperty("watt.net.proxySkipList");
        if (list == null) {
            return false;
        }
        StringTokenizer st = new StringTokenizer(list, ", ");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().toLowerCase();
            // The -1 limit keeps empty pieces, so a leading or trailing * still adds its .*.
            String[] parts = entry.split("\\*", -1);
            StringBuilder regex = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    regex.append(".*");
                }
                regex.append(java.util.regex.Pattern.quote(parts[i]));
            }
            // matches needs the whole host to fit, so an entry with no * matches only that exact
            // name.
            if (host.toLowerCase().matches(regex.toString())) {
                return true;
            }
        }
        return false;
    }

    /** The port, or the default port of the protocol when it is missing or out of range. */
    public static int getValidPort(Integer port, String protocol) {
        // Example: port 0 or 70000 gives 443 for https, 1080 for socks and 80 for any other
        // protocol, null included.
        if (port != null && port > 0 && port <= 65535) {
            return port;
        }
        if ("https".equalsIgnoreCase(protocol)) {
            return 443;
        }
        if ("socks".equalsIgnoreCase(protocol)) {
            return 1080;
        }
        return 80;
    }
}
