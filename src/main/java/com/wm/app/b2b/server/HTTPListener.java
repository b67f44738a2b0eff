package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The HTTP listener: accepts connections on its port (HTTPListener@port) and hands each to an
 * HTTPDispatch on a thread of its own (an HTTPRevInvokeDispatch at the gateway's external port,
 * listenerType revinvoke). Its properties are what listeners.cnf keeps. With the
 * protocol HTTPS (HTTPSListener@port) it listens over TLS with the key of its keystore alias
 * ("keyStore", "keyAlias"), trusts the certificates of its truststore alias ("trustStore") and
 * asks for ("request") or requires ("require") a client certificate as "clientAuth" says.
 */
public class HTTPListener implements ServerListenerIf, HTTPServerListenerIf {

    private static final int FAC = 70;

    private final Values props;
    private ServerSocket serverSocket;
    private Thread acceptor;
    private volatile boolean listening = false;
    private volatile boolean waitForActiveMode = false;
    private final List<Socket> connections = new ArrayList<Socket>();
    private Timer hostListTimer;
    private final boolean ssl;
    private ISocketFactory socketFactory;
    private static boolean sslSessionLogStarted;

    public static String getKey(int port) {
        return "HTTPListener@" + port;
    }

    /** A regular WmRoot HTTP listener on the port, bound to bindAddress when it is set. */
    public HTTPListener(int port, String bindAddress) {
        props = new Values();
        props.put("key", getKey(port));
        props.put("port", Integer.toString(port));
        props.put("pkg", "WmRoot");
        props.put("factoryKey", HTTPListenerFactory.KEY);
        props.put("protocol", "HTTP");
        props.put("listenerType", "Regular");
        props.put("enabled", "true");
        props.put("clientAuth", AUTH_BASIC);
        ssl = false;
        if (bindAddress != null && bindAddress.trim().length() > 0) {
            props.put("bindAddress", bindAddress.trim());
        }
    }

    /** A listener for saved properties (listeners.cnf). */
    public HTTPListener(Values saved) {
        props = saved;
        int port = Integer.parseInt(saved.getString("port").trim());
        ssl = "HTTPS".equalsIgnoreCase(saved.getString("protocol")) || "true".equalsIgnoreCase(saved.getString("ssl"));
        props.put("key", ssl ? "HTTPSListener@" + port : getKey(port));
        if (props.getString("pkg") == null) {
            props.put("pkg", "WmRoot");
        }
        props.put("factoryKey", HTTPListenerFactory.KEY);
        props.put("protocol", ssl ? "HTTPS" : "HTTP");
        props.put("ssl", Boolean.toString(ssl));
        if (props.getString("listenerType") == null) {
            props.put("listenerType", "Regular");
        }
        if (props.getString("enabled") == null) {
            props.put("enabled", "true");
        }
    }

    // ------------------------------------------------------------------ identity

    public String getKey() {
        return props.getString("key");
    }

    public String getPackage() {
        return props.getString("pkg");
    }

    public String getUniqueID() {
        return getKey() + "@" + getPackage();
    }

    public String getPortAlias() {
        return props.getString("alias");
    }

    public String getDescription() {
        String d = props.getString("description");
        return d != null ? d : getProtocol() + " listener on port " + getPort();
    }

    public int getPort() {
        return Integer.parseInt(props.getString("port").trim());
    }

    public String getProtocol() {
        return ssl ? "HTTPS" : "HTTP";
    }

    public Values getProperties() {
        return props;
    }

    public boolean isPrimary() {
        return ListenerAdmin.isPrimaryListener(this);
    }

    public boolean isEnabled() {
        return !"false".equalsIgnoreCase(props.getString("enabled"));
    }

    public void setEnabled(boolean enabled) {
        props.put("enabled", Boolean.toString(enabled));
    }

    public String getStatus() {
        if (!isEnabled()) {
            return "Disabled";
        }
        return listening ? "Active" : "Inactive";
    }

    public boolean isSSL() {
        return ssl;
    }

    public synchronized ISocketFactory getSocketFactory() {
        if (ssl && socketFactory == null) {
            socketFactory = new com.wm.ext.jsse.JSSESecureSocketFactory(props);
        }
        return socketFactory;
    }

    /** Stops the log of inbound TLS sessions when an HTTPS listener has started it. */
    static synchronized void stopSSLSessionLog() {
        if (sslSessionLogStarted) {
            com.wm.app.b2b.server.ssllog.SSLSessionLogger.stop();
            sslSessionLogStarted = false;
        }
    }

    /** The TLS server socket: the key of the keystore alias, the certificates of the truststore alias. */
    private ServerSocket sslServerSocket() throws Exception {
        String keyStore = props.getString("keyStore");
        String keyAlias = props.getString("keyAlias");
        javax.net.ssl.KeyManager[] keys = com.wm.security.keystore.ISKeyStoreAccessorUtil.getKeyManagers(keyStore, keyAlias);
        javax.net.ssl.TrustManager[] trust = null;
        String trustStore = props.getString("trustStore");
        if (trustStore != null && trustStore.trim().length() > 0) {
            trust = com.wm.security.keystore.ISKeyStoreAccessorUtil.getTrustManagers(trustStore);
        }
        javax.net.ssl.SSLContext context = javax.net.ssl.SSLContext.getInstance("TLS");
        context.init(keys, trust, null);
        javax.net.ssl.SSLServerSocket ss = (javax.net.ssl.SSLServerSocket) context.getServerSocketFactory().createServerSocket();
        String clientAuth = props.getString("clientAuth");
        if ("require".equalsIgnoreCase(clientAuth)) {
            ss.setNeedClientAuth(true);
        } else if ("request".equalsIgnoreCase(clientAuth)) {
            ss.setWantClientAuth(true);
        }
        // the log of inbound TLS sessions starts with the first HTTPS listener
        synchronized (HTTPListener.class) {
            if (!sslSessionLogStarted) {
                com.wm.app.b2b.server.ssllog.SSLSessionLogger.init(Server.getLogDir(), Server.getArgs());
                sslSessionLogStarted = true;
            }
        }
        return ss;
    }

    public boolean isReverseInvokeListener() {
        return "revinvoke".equalsIgnoreCase(props.getString("listenerType"));
    }

    public boolean isRegularInternalListener() {
        return "regularinternal".equalsIgnoreCase(props.getString("listenerType"));
    }

    public boolean isReverseInvokeInternalListener() {
        return "revinvokeinternal".equalsIgnoreCase(props.getString("listenerType"));
    }

    public String getClientAuth() {
        String a = props.getString("clientAuth");
        return a == null ? AUTH_BASIC : a;
    }

    public String getIdProvider() {
        return props.getString("idProvider");
    }

    public Values getKerberosSettings() {
        Values k = props.getValues("kerberos");
        return k == null ? new Values() : k;
    }

    public void setWaitForActiveMode(boolean b) {
        waitForActiveMode = b;
    }

    // ------------------------------------------------------------------ listening

    public synchronized void startListening() throws ServerListenerException {
        if (listening) {
            return;
        }
        try {
            ServerSocket ss = ssl ? sslServerSocket() : new ServerSocket();
            ss.setReuseAddress(true);
            String bind = props.getString("bindAddress");
            int backlog = com.wm.util.Config.getIntProperty(65534, "watt.server.portQueue");
            ss.bind(bind == null ? new InetSocketAddress(getPort()) : new InetSocketAddress(bind, getPort()), backlog);
            serverSocket = ss;
        } catch (Exception e) {
            throw new ServerListenerException(e);
        }
        listening = true;
        acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "HTTP Listener@" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptLoop() {
        ServerSocket ss = serverSocket;
        while (listening && ss != null && !ss.isClosed()) {
            final Socket s;
            try {
                s = ss.accept();
            } catch (SocketException e) {
                if (!listening || ss.isClosed()) {
                    break; // closed by stopListening
                }
                JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + e.getMessage());
                continue;
            } catch (IOException e) {
                JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + e.getMessage());
                continue;
            }
            if (waitForActiveMode || !isAccessAllowed(s.getInetAddress())) {
                closeQuietly(s);
                continue;
            }
            synchronized (connections) {
                connections.add(s);
            }
            try {
                // the gateway's external port hands its requests to the gateway's dispatch
                HTTPDispatch d = isReverseInvokeListener()
                        ? new HTTPRevInvokeDispatch(s, getKey(), props, com.wm.net.socket.pool.SocketPoolManager.getCurrent())
                        : new HTTPDispatch(s, getKey(), props);
                Thread t = new Thread(d, "HTTP Dispatch " + s.getRemoteSocketAddress());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + e.getMessage());
                handleConnectionClose(s);
                closeQuietly(s);
            }
        }
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException e) {
            // nothing more to do with a closed socket
        }
    }

    public boolean isListening() {
        return listening;
    }

    public void preShutdown() {
        waitForActiveMode = true;
    }

    public synchronized void stopListening() throws ServerListenerException {
        listening = false;
        waitForActiveMode = false;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                throw new ServerListenerException(e);
            } finally {
                serverSocket = null;
            }
        }
        List<Socket> open;
        synchronized (connections) {
            open = new ArrayList<Socket>(connections);
            connections.clear();
        }
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    /** Stops listening, which closes the open connections too. */
    public void finish() throws ServerListenerException {
        stopListening();
        cancelHostListServiceTask();
    }

    public void handleConnectionClose(Socket socket) {
        synchronized (connections) {
            connections.remove(socket);
        }
    }

    public void handleConnectionClose(Dispatch dispatch) {
        synchronized (connections) {
            connections.removeIf(Socket::isClosed);
        }
    }

    // ------------------------------------------------------------------ IP access

    private static String listKey(boolean isPrimary) {
        return isPrimary ? "hostAllow" : "hostDeny";
    }

    /**
     * The mode kept as the port's "hostAccessMode": include (all hosts but the deny list), exclude
     * (only the allow list), none for the server's setting.
     */
    public int getIPAccessMode() {
        String mode = props.getString("hostAccessMode");
        return "include".equals(mode) ? IPACCESS_MODE_DENY : "exclude".equals(mode) ? IPACCESS_MODE_ALLOW : IPACCESS_MODE_UNDEFINED;
    }

    public void setIPAccessMode(int mode) {
        if (mode == IPACCESS_MODE_UNDEFINED) {
            props.remove("hostAccessMode");
        } else {
            props.put("hostAccessMode", mode == IPACCESS_MODE_DENY ? "include" : "exclude");
        }
    }

    /**
     * In allow mode only the listed hosts may connect, in deny mode all but the listed ones;
     * entries are addresses, host names or prefixes ending in '*'.
     */
    public boolean isAccessAllowed(InetAddress addr) {
        int mode = getIPAccessMode();
        if (mode == IPACCESS_MODE_UNDEFINED || addr == null) {
            return true;
        }
        boolean listed = matches(getAccessList(mode == IPACCESS_MODE_ALLOW), addr);
        return mode == IPACCESS_MODE_ALLOW ? listed : !listed;
    }

    private static boolean matches(String[] list, InetAddress addr) {
        String ip = addr.getHostAddress();
        String host = addr.getHostName();
        for (String e : list) {
            if (e.endsWith("*") ? (ip.startsWith(e.substring(0, e.length() - 1)) || host.startsWith(e.substring(0, e.length() - 1)))
                    : (e.equals(ip) || e.equalsIgnoreCase(host))) {
                return true;
            }
        }
        return false;
    }

    /** The allow list (isPrimary true) or the deny list. */
    public String[] getAccessList(boolean isPrimary) {
        String[] l = props.getStringArray(listKey(isPrimary));
        return l == null ? new String[0] : l;
    }

    public boolean hasAccessList() {
        return getAccessList(true).length > 0 || getAccessList(false).length > 0;
    }

    public void setAccessList(String[] names, boolean isPrimary) {
        List<String> l = new ArrayList<String>(Arrays.asList(getAccessList(isPrimary)));
        if (names != null) {
            for (String n : names) {
                if (n != null && n.trim().length() > 0 && !l.contains(n.trim())) {
                    l.add(n.trim());
                }
            }
        }
        props.put(listKey(isPrimary), l.toArray(new String[0]));
    }

    public void deleteFromAccessList(String names, boolean isPrimary) {
        List<String> l = new ArrayList<String>(Arrays.asList(getAccessList(isPrimary)));
        if (names != null) {
            for (String n : names.split(",")) {
                l.remove(n.trim());
            }
        }
        props.put(listKey(isPrimary), l.toArray(new String[0]));
    }

    public void deleteAllAccessList(boolean isPrimary) {
        props.put(listKey(isPrimary), new String[0]);
    }

    // ------------------------------------------------------------------ host list service

    public String getHostListService(boolean isPrimary) {
        return props.getString(isPrimary ? "hostAllowService" : "hostDenyService");
    }

    public void setHostListService(String name, boolean isPrimary) {
        props.put(isPrimary ? "hostAllowService" : "hostDenyService", name);
    }

    public String getHostListServiceInterval(boolean isPrimary) {
        return props.getString(isPrimary ? "hostAllowServiceRefreshInterval" : "hostDenyServiceRefreshInterval");
    }

    public void setHostListServiceInterval(String interval, boolean isPrimary) {
        props.put(isPrimary ? "hostAllowServiceRefreshInterval" : "hostDenyServiceRefreshInterval", interval);
    }

    public void removeHostListServiceAndInterval(boolean isPrimary) {
        props.remove(isPrimary ? "hostAllowService" : "hostDenyService");
        props.remove(isPrimary ? "hostAllowServiceRefreshInterval" : "hostDenyServiceRefreshInterval");
    }

    /**
     * Runs the host list service every interval minutes; its "hosts" output replaces the
     * allow list (isPrimary) or the deny list.
     */
    public synchronized void scheduleHostListServiceTask(final String name, String interval, final boolean isPrimary)
            throws ServerListenerException {
        long minutes;
        try {
            minutes = Long.parseLong(interval.trim());
        } catch (RuntimeException e) {
            throw new ServerListenerException("Invalid host list service interval: " + interval);
        }
        if (minutes <= 0) {
            throw new ServerListenerException("Invalid host list service interval: " + interval);
        }
        cancelHostListServiceTask();
        hostListTimer = new Timer("Host list service " + getKey(), true);
        hostListTimer.schedule(new TimerTask() {
            public void run() {
                String hosts = invokeHostListService(name, null);
                if (hosts != null) {
                    deleteAllAccessList(isPrimary);
                    setAccessList(hosts.split("[,\\s]+"), isPrimary);
                }
            }
        }, 0L, minutes * 60000L);
    }

    /** Invokes the host list service; returns its "hosts" output (comma separated) or null. */
    public String invokeHostListService(String name, String host) {
        try {
            IData in = IDataFactory.create();
            IDataCursor c = in.getCursor();
            if (host != null) {
                IDataUtil.put(c, "host", host);
            }
            c.destroy();
            IData out = Service.doInvoke(NSName.create(name), in);
            if (out == null) {
                return null;
            }
            IDataCursor oc = out.getCursor();
            Object hosts = IDataUtil.get(oc, "hosts");
            oc.destroy();
            if (hosts instanceof String[]) {
                return String.join(",", (String[]) hosts);
            }
            return hosts == null ? null : hosts.toString();
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Host list service " + name + " failed: " + e.getMessage());
            return null;
        }
    }

    public synchronized void cancelHostListServiceTask() {
        if (hostListTimer != null) {
            hostListTimer.cancel();
            hostListTimer = null;
        }
    }
}
