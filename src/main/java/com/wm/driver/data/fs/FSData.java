package com.wm.driver.data.fs;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.InvalidDatatypeException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * A file system data store: an IData tree kept in the file fsdata.dbGroup/fsdata.dbName (".fsd"
 * added). The file holds a header (the size in bytes and the number of entries the store was
 * made for, from fsdata.dbSize in megabytes and fsdata.numObjects, and whether it was closed
 * properly) and the tree. The tree is read on open and written back on close; a store that was
 * not closed properly opens with a warning.
 */
public class FSData {

    public static final String FSDBGROUP_KEY = "fsdata.dbGroup";
    public static final String FSDBNAME_KEY = "fsdata.dbName";
    public static final String FSDBSIZE_KEY = "fsdata.dbSize";
    public static final String FSNUMOBJECTS_KEY = "fsdata.numObjects";

    private static final int MAGIC = 0x46534431; // "FSD1"
    private static final String SUFFIX = ".fsd";
    private static final long MEG = 1024L * 1024L;

    private final File file;
    private final long initialSize;
    private final int initialEntries;
    private IData data;
    private boolean closed;

    private FSData(File file, long initialSize, int initialEntries, IData data) {
        this.file = file;
        this.initialSize = initialSize;
        this.initialEntries = initialEntries;
        this.data = data;
    }

    private static File fileOf(Properties prop) {
        return new File(prop.getProperty(FSDBGROUP_KEY, "."), prop.getProperty(FSDBNAME_KEY, "FSD") + SUFFIX);
    }

    private static String nameOf(Properties prop) {
        return prop.getProperty(FSDBGROUP_KEY, ".") + File.separator + prop.getProperty(FSDBNAME_KEY, "FSD");
    }

    /** Whether the store's file exists. */
    public static boolean checkDataDevices(Properties prop) throws FSException {
        File f = fileOf(prop);
        if (f.isDirectory()) {
            throw new FSException(nameOf(prop), "Not a data file: " + f);
        }
        return f.exists();
    }

    /** Makes an empty store, replacing any file of that name. */
    public static FSData create(Properties prop) throws FSException, IOException {
        File f = fileOf(prop);
        File dir = f.getAbsoluteFile().getParentFile();
        if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
            throw new FSException(nameOf(prop), "Cannot create directory " + dir);
        }
        long size = Math.max(0, Long.parseLong(prop.getProperty(FSDBSIZE_KEY, "-1").trim())) * MEG;
        int entries = Math.max(0, Integer.parseInt(prop.getProperty(FSNUMOBJECTS_KEY, "-1").trim()));
        FSData fs = new FSData(f, size, entries, IDataFactory.create());
        fs.write(false);
        return fs;
    }

    /** Opens the store; FSExceptionWarning when it was not closed properly (the next open then succeeds). */
    public static FSData open(Properties prop) throws FSException, IOException {
        File f = fileOf(prop);
        boolean cleanClose;
        FSData fs;
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)))) {
            if (in.readInt() != MAGIC) {
                throw new FSException(nameOf(prop), "Not a data file: " + f);
            }
            long size = in.readLong();
            int entries = in.readInt();
            cleanClose = in.readBoolean();
            IData data = new IDataBinCoder().decode(in);
            fs = new FSData(f, size, entries, data == null ? IDataFactory.create() : data);
        } catch (InvalidDatatypeException e) {
            throw new FSException(nameOf(prop), "Damaged data file " + f + ": " + e.getMessage());
        }
        // after the warning the store is not handed out, so it is written back as closed for the next open
        fs.write(!cleanClose);
        if (!cleanClose) {
            FSDCheckData.log(FSDCheckData.WARNING, 1, new String[] {nameOf(prop)},
                    "Data file was not closed properly; its last changes may be missing. Db:{0}");
            throw new FSExceptionWarning(nameOf(prop), "Data file " + f + " was not closed properly");
        }
        return fs;
    }

    /** Renames the store's file to the name newName in the same group. */
    public static void rename(Properties prop, String newName) throws FSException {
        File f = fileOf(prop);
        File to = new File(f.getAbsoluteFile().getParentFile(), newName + SUFFIX);
        if (!f.renameTo(to)) {
            throw new FSException(nameOf(prop), "Cannot rename " + f + " to " + to);
        }
    }

    /** Deletes the store's file; a missing file is no error. */
    public static void delete(Properties prop) throws FSException {
        File f = fileOf(prop);
        if (f.exists() && !f.delete()) {
            throw new FSException(nameOf(prop), "Cannot delete " + f);
        }
    }

    /** Whether value is a node of a store's tree, which is copied as a tree, not as a value. */
    public static boolean isDataRef(Object value) {
        return value instanceof IData;
    }

    /** The root of the tree. */
    public IData getData() {
        return data;
    }

    /** The size in bytes the store was made for; 0 when none was given. */
    public long getInitialSize() {
        return initialSize;
    }

    /** The number of entries the store was made for; 0 when none was given. */
    public int getInitialEntries() {
        return initialEntries;
    }

    /** Writes the tree to the file, marked as closed properly. */
    public synchronized void close() throws FSException {
        if (closed) {
            return;
        }
        try {
            write(true);
            closed = true;
        } catch (IOException e) {
            throw new FSException(file.getPath(), null, e);
        }
    }

    private void write(boolean cleanClose) throws IOException {
        File tmp = new File(file.getPath() + ".tmp");
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            out.writeInt(MAGIC);
            out.writeLong(initialSize);
            out.writeInt(initialEntries);
            out.writeBoolean(cleanClose);
            new IDataBinCoder().encode(out, data);
        }
        if (file.exists() && !file.delete()) {
            throw new IOException("Cannot replace " + file);
        }
        if (!tmp.renameTo(file)) {
            throw new IOException("Cannot rename " + tmp + " to " + file);
        }
    }
}
