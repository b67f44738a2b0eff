package com.wm.app.b2b.server;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the listener configuration files of the packages (listeners.cnf).
 */
public class Manager {

    private Manager() {
    }

    /**
     * The configuration in the file. A missing or empty file gives an empty configuration when
     * create is set, otherwise an IOException.
     */
    public static Values loadListenersFile(File file, boolean create) throws IOException {
        if (file == null || !file.exists() || file.length() == 0) {
            if (!create) {
                throw new IOException("Cannot read listener configuration " + file);
            }
            Values v = new Values();
            v.put("listeners", new Values());
            return v;
        }
        try (InputStream is = new FileInputStream(file)) {
            Values v;
            try {
                v = new XMLCoder().decode(is);
            } catch (com.wm.util.coder.InvalidDatatypeException e) {
                throw new IOException("Cannot read listener configuration " + file + ": " + e.getMessage(), e);
            }
            if (v.get("listeners") == null) {
                v.put("listeners", new Values());
            }
            return v;
        }
    }
}
