package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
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
 * is deleted.
 */
public class FilePollingListener extends PollingListener {

    public static final String PROTOCOL = "FilePolling";
    private static final int FAC = 70;
    private static final long INTERVAL = 1000;

    /** A listener for saved properties (listeners.cnf, the deployer's or the dynamic variables' ones). */
    public FilePollingListener(Values saved) {
        super(saved);
        props.put("key", ListenerKeyGenerator.getFilePollingPortKey(saved.getNonEmptyString("fileNameFilter"),
                saved.getNonEmptyString("monitorDir")));
        props.put("factoryKey", FilePollingListenerFactory.KEY);
        props.put("protocol", PROTOCOL);
    }

    protected long getInterval() {
        return INTERVAL;
    }

    public synchronized void startListening() throws ServerListenerException {
        File monitor = new File(props.getNonEmptyString("monitorDir"));
        if (!monitor.isDirectory()) {
            throw new ServerListenerException("The monitor directory " + monitor + " does not exist");
        }
        super.startListening();
    }

    protected void poll() {
        String filter = props.getNonEmptyString("fileNameFilter");
        PathMatcher matcher = filter == null ? null : FileSystems.getDefault().getPathMatcher("glob:" + filter);
        File[] files = new File(props.getNonEmptyString("monitorDir")).listFiles();
        for (int i = 0; files != null && i < files.length && isListening(); i++) {
            if (files[i].isFile() && (matcher == null || matcher.matches(Paths.get(files[i].getName())))) {
                process(files[i].toPath());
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
        try (InputStream in = Files.newInputStream(file)) {
            IData pipeline = IDataFactory.create();
            IDataCursor c = pipeline.getCursor();
            IDataUtil.put(c, DefaultCoder.KEY_INPUTSTREAM, in);
            IDataUtil.put(c, "filename", file.getFileName().toString());
            c.destroy();
            if (invoke(svc, props.getNonEmptyString("runUser"), pipeline)) {
                return true;
            }
            JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": no session for " + props.getNonEmptyString("runUser"));
        } catch (Exception e) {
            JournalLogger.logError(9998, FAC, "Listener " + getKey() + ": " + svc + " failed on " + file.getFileName() + ": " + e.getMessage());
        }
        return false;
    }
}
