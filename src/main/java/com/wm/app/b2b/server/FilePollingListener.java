package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * A file polling port (protocol "FilePolling", key FilePollingListener@monitorDir[@fileNameFilter]):
 * while it listens, a thread looks into monitorDir every second, moves each file that matches
 * fileNameFilter (a glob, every file when empty) into workDir, invokes processingService as runUser
 * (else the default user) with the file as the input stream "contentStream" and its name as
 * "filename", then moves it into completionDir, or into errorDir when the service fails. Where
 * workDir is not set the file is processed in monitorDir; where the folder it goes to is not set it
 * is deleted. A file listener has no client hosts: its access list is always empty.
 */
public class FilePollingListener implements ServerListenerIf {

    public static final String PROTOCOL = "FilePolling";
    private static final int FAC = 70;
    private static final long INTERVAL = 1000;

    private final Values props;
    private volatile Thread poller;

    /** A listener for saved properties (listeners.cnf, the deployer's or the dynamic variables' ones). */
    public FilePollingListener(Values saved) {
        props = saved;
        props.put("key", ListenerKeyGenerator.getFilePollingPortKey(saved.getNonEmptyString("fileNameFilter"),
                saved.getNonEmptyString("monitorDir")));
        props.put("factoryKey", FilePollingListenerFactory.KEY);
        props.put("protocol", PROTOCOL);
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
        return PROTOCOL;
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

    public synchronized void startListening() throws ServerListenerException {
        if (poller != null) {
            return;
        }
        File monitor = new File(props.getNonEmptyString("monitorDir"));
        if (!monitor.isDirectory()) {
            throw new ServerListenerException("The monitor directory " + monitor + " does not exist");
        }
        Thread t = new Thread(() -> poll(monitor), getKey());
        t.setDaemon(true);
        poller = t;
        t.start();
    }

    public boolean isListening() {
        return poller != null;
    }

    public void preShutdown() {
    }

    public synchronized void stopListening() throws ServerListenerException {
        Thread t = poller;
        poller = null;
        if (t != null) {
            t.interrupt();
        }
    }

    public void finish() throws ServerListenerException {
        stopListening();
    }

    private void poll(File monitor) {
        String filter = props.getNonEmptyString("fileNameFilter");
        PathMatcher matcher = filter == null ? null : FileSystems.getDefault().getPathMatcher("glob:" + filter);
        while (poller == Thread.currentThread()) {
            File[] files = monitor.listFiles();
            for (int i = 0; files != null && i < files.length && poller == Thread.currentThread(); i++) {
                if (files[i].isFile() && (matcher == null || matcher.matches(Paths.get(files[i].getName())))) {
                    process(files[i].toPath());
                }
            }
            try {
                Thread.sleep(INTERVAL);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Runs the processing service on one file and moves it on; a failure is logged. */
    private void process(Path file) {
        try {
            Path work = moveTo(file, props.getNonEmptyString("workDir"));
            boolean ok = invoke(work);
            Path done = moveTo(work, props.getNonEmptyString(ok ? "completionDir" : "errorDir"));
            if (done == work) {
                Files.deleteIfExists(work);
            }
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + file + ": " + e.getMessage());
        }
    }

    /** The file moved into the folder (made when missing), or the file where it is when no folder is given. */
    private static Path moveTo(Path file, String dir) throws Exception {
        if (dir == null) {
            return file;
        }
        Path to = Files.createDirectories(Paths.get(dir)).resolve(file.getFileName());
        return Files.move(file, to, StandardCopyOption.REPLACE_EXISTING);
    }

    private boolean invoke(Path file) {
        String svc = props.getNonEmptyString("processingService");
        if (svc == null) {
            JournalLogger.logError(9998, FAC, "Listener " + getKey() + " has no processingService");
            return false;
        }
        String runUser = props.getNonEmptyString("runUser");
        InvokeState.setCurrentState(new InvokeState());
        InvokeState.setCurrentUser(runUser == null ? UserManager.getDefaultUser() : UserManager.getUser(runUser));
        try (InputStream in = Files.newInputStream(file)) {
            IData pipeline = IDataFactory.create();
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, DefaultCoder.KEY_INPUTSTREAM, in);
            IDataUtil.put(c, "filename", file.getFileName().toString());
            c.destroy();
            Service.doInvoke(NSName.create(svc), pipeline);
            return true;
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + svc + " failed on " + file.getFileName() + ": " + e.getMessage());
            return false;
        }
    }

    // a file listener serves no client hosts: no access list, every address allowed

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

    public void setWaitForActiveMode(boolean b) {
    }
}
