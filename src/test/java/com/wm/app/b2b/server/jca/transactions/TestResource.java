/*
 * An XAResource used by the tests. It appends each call's name to calls in order. prepare writes
 * the Xid to a per-name .prepared file, commit removes that file and appends the global id to a
 * .committed log, and rollback removes it. recover reads the file back as a single Xid, so a
 * prepared branch survives a restart. failPrepare makes prepare refuse with XA_RBROLLBACK.
 * haltOnCommit halts the JVM before commit writes anything, which leaves the prepared file for a
 * later process to recover.
 */
package com.wm.app.b2b.server.jca.transactions;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * An XA resource of the tests. It records what the transaction manager asks of it, and keeps its
 * prepared branch in a file of its folder, so that the branch outlives the process as a resource
 * manager's does; committed branches are added to a log file.
 */
class TestResource implements XAResource {

    final String name;
    private final Path dir;
    /**
     * Call names in order, for example start, end, prepare, commit, which tests compare against
     * what the transaction manager did.
     */
    final List<String> calls = new ArrayList<>();
    boolean failPrepare;
    boolean haltOnCommit;

    TestResource(String name, Path dir) {
        this.name = name;
        this.dir = dir;
    }

    private Path prepared() {
        return dir.resolve(name + ".prepared");
    }

    /** The branches committed so far, one line each. */
    List<String> committed() throws Exception {
        Path log = dir.resolve(name + ".committed");
        // An empty list when no branch has been committed yet.
        return Files.exists(log) ? Files.readAllLines(log) : List.of();
    }

    public void start(Xid xid, int flags) {
        calls.add("start");
    }

    public void end(Xid xid, int flags) {
        calls.add("end");
    }

    public int prepare(Xid xid) throws XAException {
        calls.add("prepare");
        if (failPrepare) {
            throw new XAException(XAException.XA_RBROLLBACK);
        }
        Base64.Encoder b = Base64.getEncoder();
        // Written as one line, "formatId gtrid bqual", with the ids in Base64 because they are
        // arbitrary bytes and Base64 has no spaces. For example, format 1 with global id bytes {1,
        // 2} gives "1 AQI= ...".
        write(prepared(), xid.getFormatId() + " " + b.encodeToString(xid.getGlobalTransactionId()) + " "
                + b.encodeToString(xid.getBranchQualifier()));
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        calls.add(onePhase ? "commit one phase" : "commit");
        if (haltOnCommit) {
            // halt ends the JVM at once with status 3, running no shutdown hooks or finally
            // blocks, so the .prepared file is left in place.
            Runtime.getRuntime().halt(3);
        }
        try {
            Files.deleteIfExists(prepared());
            // The log holds the global id decoded as text, not Base64, one line per commit; CREATE
            // with APPEND makes the file on first use and then adds to it.
            Files.writeString(dir.resolve(name + ".committed"), new String(xid.getGlobalTransactionId()) + "\n",
                    StandardCharsets.UTF_8, java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        } catch (Exception e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    /**
     * Removes the prepared file whatever Xid is passed. The method declares no XAException, so a
     * file error is wrapped in IllegalStateException.
     */
    public void rollback(Xid xid) {
        calls.add("rollback");
        try {
            Files.deleteIfExists(prepared());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Ignores the flag and returns at most one Xid, the one in the prepared file, or none if the
     * file is missing. A read or parse failure becomes XAER_RMERR.
     */
    public Xid[] recover(int flag) throws XAException {
        try {
            if (!Files.exists(prepared())) {
                return new Xid[0];
            }
            // trim drops trailing whitespace, so the split gives exactly format id, global id and
            // branch qualifier at positions 0, 1 and 2.
            String[] p = Files.readString(prepared()).trim().split(" ");
            Base64.Decoder d = Base64.getDecoder();
            byte[] gtrid = d.decode(p[1]);
            byte[] bqual = d.decode(p[2]);
            int format = Integer.parseInt(p[0]);
            return new Xid[] {new Xid() {
                public int getFormatId() {
                    return format;
                }

                public byte[] getGlobalTransactionId() {
                    return gtrid;
                }

                public byte[] getBranchQualifier() {
                    return bqual;
                }
            }};
        } catch (Exception e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }

    public void forget(Xid xid) {
        calls.add("forget");
    }

    public boolean isSameRM(XAResource other) {
        // Only the same object counts as the same resource manager, so two instances are always
        // treated as separate branches.
        return other == this;
    }

    public int getTransactionTimeout() {
        return 0;
    }

    /**
     * Returning false reports that the timeout was not set; getTransactionTimeout accordingly
     * stays 0.
     */
    public boolean setTransactionTimeout(int seconds) {
        return false;
    }

    /**
     * Creates the resource's folder on first use, and turns any file error into XAER_RMERR so
     * prepare fails the XA way.
     */
    private static void write(Path p, String s) throws XAException {
        try {
            Files.createDirectories(p.getParent());
            Files.writeString(p, s);
        } catch (Exception e) {
            throw new XAException(XAException.XAER_RMERR);
        }
    }
}
