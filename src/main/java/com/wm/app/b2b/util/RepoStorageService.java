package com.wm.app.b2b.util;

import com.wm.app.b2b.server.Server;
import com.wm.util.Values;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A small persistent store of values by key, one store a context, kept in the server's
 * config/repository folder. Changes are seen by this handle at once and written by commit;
 * rollback drops them.
 */
public class RepoStorageService {

    private final File file;
    private Values data;
    private boolean dirty;

    public RepoStorageService(String context) throws IOException {
        File dir = new File(new File(Server.getHomeDir(), "config"), "repository");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Cannot create " + dir);
        }
        file = new File(dir, context.replaceAll("[^A-Za-z0-9._-]", "_") + ".cnf");
        data = read();
    }

    private Values read() throws IOException {
        if (!file.isFile() || file.length() == 0) {
            return new Values();
        }
        try (InputStream is = new FileInputStream(file)) {
            return new XMLCoder().decode(is);
        } catch (InvalidDatatypeException e) {
            throw new IOException("Cannot read " + file + ": " + e.getMessage(), e);
        }
    }

    public Object get(String key) {
        return data.get(key);
    }

    public void put(String key, Object value) {
        data.put(key, value);
        dirty = true;
    }

    public Object remove(String key) {
        dirty = true;
        return data.remove(key);
    }

    /**
     * Writes the changes.
     */
    public synchronized void commit() throws IOException {
        if (!dirty) {
            return;
        }
        File tmp = new File(file.getPath() + ".tmp");
        try (OutputStream os = new FileOutputStream(tmp)) {
            new XMLCoder(true).encode(os, data);
        }
        if (file.exists() && !file.delete() || !tmp.renameTo(file)) {
            throw new IOException("Cannot write " + file);
        }
        dirty = false;
    }

    /**
     * Drops the changes not committed; reread says whether the stored values are read again.
     */
    public synchronized void rollback(boolean reread) {
        dirty = false;
        if (reread) {
            try {
                data = read();
            } catch (IOException e) {
                data = new Values();
            }
        }
    }
}
