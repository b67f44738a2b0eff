package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.net.InetAddress;

/**
 * A listener of a package that serves no socket of its own (e-mail, file polling): while enabled
 * and started a thread polls its source every interval, and pauses while the server waits for
 * active mode. Its settings are its saved properties; it has no port (-1) and no client hosts, so
 * its access list is always empty and every address is allowed.
 */
public abstract class PollingListener implements ServerListenerIf {

    protected final Values props;
    private Thread poller;
    private volatile boolean waitForActiveMode = false;

    protected PollingListener(Values saved) {
        props = saved;
    }

    /** Takes what waits at the source once. */
    protected abstract void poll();

    /** The time between two polls, in milliseconds. */
    protected abstract long getInterval();

    /**
     * Invokes the service on the pipeline as the user (the default user when none is named), in a
     * session of its own made as the scheduler makes one; false when no session could be made.
     */
    protected static boolean invoke(String service, String runUser, IData pipeline) throws Exception {
        User user = runUser == null ? UserManager.getDefaultUser() : UserManager.getUser(runUser);
        Session session = StateManager.createContext(2147483647L, "system", user);
        if (session == null) {
            return false;
        }
        InvokeState.setCurrentUser(user);
        InvokeState.setCurrentSession(session);
        try {
            Service.doInvoke(NSName.create(service), session, pipeline);
            return true;
        } finally {
            StateManager.deleteContext(session.getSessionID());
        }
    }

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
        return props.getString("portAlias");
    }

    public String getDescription() {
        return props.getString("description");
    }

    public int getPort() {
        return -1;
    }

    public String getProtocol() {
        return props.getString("protocol");
    }

    public Values getProperties() {
        return props;
    }

    public boolean isPrimary() {
        return false;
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
        return isListening() ? "Active" : "Inactive";
    }

    public void setWaitForActiveMode(boolean b) {
        waitForActiveMode = b;
    }

    public synchronized void startListening() throws ServerListenerException {
        if (poller != null) {
            return;
        }
        poller = new ServerThread(this::pollLoop);
        poller.setName(getProtocol() + " Listener " + getKey());
        poller.setDaemon(true);
        poller.start();
    }

    private void pollLoop() {
        Thread me = Thread.currentThread();
        while (true) {
            if (!waitForActiveMode) {
                poll();
            }
            synchronized (this) {
                if (poller != me) {
                    return;
                }
                try {
                    wait(getInterval());
                } catch (InterruptedException e) {
                    return;
                }
                if (poller != me) {
                    return;
                }
            }
        }
    }

    public synchronized boolean isListening() {
        return poller != null;
    }

    public void preShutdown() {
        waitForActiveMode = true;
    }

    public synchronized void stopListening() throws ServerListenerException {
        poller = null;
        waitForActiveMode = false;
        notifyAll();
    }

    public void finish() throws ServerListenerException {
        stopListening();
    }

    public boolean isAccessAllowed(InetAddress iaddr) {
        return true;
    }

    public String[] getAccessList(boolean isPrimary) {
        return new String[0];
    }

    public boolean hasAccessList() {
        return false;
    }

    public void setAccessList(String[] names, boolean isPrimary) {
    }

    public String getHostListService(boolean isPrimary) {
        return null;
    }

    public void setHostListService(String name, boolean isPrimary) {
    }

    public String getHostListServiceInterval(boolean isPrimary) {
        return null;
    }

    public void setHostListServiceInterval(String name, boolean isPrimary) {
    }

    public void scheduleHostListServiceTask(String name, String interval, boolean isPrimary) {
    }

    public String invokeHostListService(String name, String host) {
        return null;
    }

    public void cancelHostListServiceTask() {
    }

    public void removeHostListServiceAndInterval(boolean isPrimary) {
    }

    public void deleteFromAccessList(String names, boolean isPrimary) {
    }

    public void deleteAllAccessList(boolean isPrimary) {
    }

    public int getIPAccessMode() {
        return IPACCESS_MODE_UNDEFINED;
    }

    public void setIPAccessMode(int access_mode) {
    }
}
