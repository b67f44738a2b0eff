/*
 * Runs a throwaway PostgreSQL cluster for one test. start finds the newest installed server
 * programs through binDir, makes a temporary folder open to all users, initialises a
 * trust-authenticated cluster owned by USER, and starts it on a free loopback port with its socket
 * in that folder. Tests then use url and execute, or configureISInternal to point a server home at
 * the cluster. close stops the cluster and deletes the folder. Every program goes through run,
 * which prefixes runuser when the test runs as root.
 */
package com.wm.app.b2b.server.testing;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A PostgreSQL server of its own for a test (Debian's package): a new cluster in a temporary
 * folder on a free loopback port, stopped again at the end. Runs as the postgres user when the
 * test runs as root, as PostgreSQL asks.
 */
public final class PostgresServer implements AutoCloseable {

    /**
     * Superuser name given to initdb and used for every connection; with trust authentication it
     * needs no password.
     */
    public static final String USER = "isuser";

    /**
     * Holds the data directory, the server log and the Unix socket; close deletes all of it.
     */
    private final Path dir;
    public final int port;

    private PostgresServer(Path dir, int port) {
        this.dir = dir;
        this.port = port;
    }

    /** The folder of the server's programs, or null where PostgreSQL is not installed. */
    public static File binDir() {
        // The version folders are sorted by name and walked from the end, so the last one in name
        // order whose initdb is executable wins. A missing folder (listFiles gives null) or no
        // executable initdb yields null.
        File[] versions = new File("/usr/lib/postgresql").listFiles();
        if (versions != null) {
            Arrays.sort(versions);
            for (int i = versions.length - 1; i >= 0; i--) {
                if (new File(versions[i], "bin/initdb").canExecute()) {
                    return new File(versions[i], "bin");
                }
            }
        }
        return null;
    }

    public static PostgresServer start() throws Exception {
        Path dir = Files.createTempDirectory("pg");
        // Opened to all users for reading, writing and traversal so that the postgres user, when
        // run steps down to it, can create the data directory, log and socket here.
        new File(dir.toString()).setWritable(true, false);
        new File(dir.toString()).setExecutable(true, false);
        new File(dir.toString()).setReadable(true, false);
        int port = BehindLicence.freePort();
        Path data = dir.resolve("data");
        // Trust authentication with USER as superuser; --no-sync skips flushing the new cluster's
        // files to disk.
        run("initdb", "-D", data.toString(), "-A", "trust", "-U", USER, "--no-sync", "-E", "UTF8");
        run("pg_ctl", "-D", data.toString(), "-l", dir.resolve("log").toString(), "-w", "-o",
                "-p " + port + " -k " + dir + " -c listen_addresses=127.0.0.1 -c fsync=off", "start");
        return new PostgresServer(dir, port);
    }

    private static void run(String program, String... args) throws Exception {
        List<String> cmd = new ArrayList<String>();
        if ("root".equals(System.getProperty("user.name"))) {
            cmd.addAll(Arrays.asList("runuser", "-u", "postgres", "--"));
        }
        cmd.add(new File(binDir(), program).getPath());
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Output is read to its end before waitFor, so a program writing much cannot stall on a
        // full pipe. The 60 second limit only counts once the output is closed.
        String out = new String(p.getInputStream().readAllBytes());
        // A timeout or a non-zero exit throws with the command and its merged output.
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0) {
            throw new IllegalStateException(cmd + " failed: " + out);
        }
    }

    public String url() {
        // The built-in postgres database on this cluster's loopback port.
        return "jdbc:postgresql://127.0.0.1:" + port + "/postgres";
    }

    /** Runs the statements, as the database's administrator does. */
    public void execute(String... sql) throws Exception {
        // The empty password works because the cluster trusts every local connection. Statements
        // run in order on one Statement, and the first that fails throws and skips the rest.
        try (Connection c = DriverManager.getConnection(url(), USER, ""); Statement st = c.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /**
     * A server home whose ISInternal function uses a pool on this server (config/jdbc: the driver,
     * the pool and the function).
     */
    public void configureISInternal(Path home) throws Exception {
        Path jdbc = home.resolve("config/jdbc");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        // Three records tie together by alias: the pool's driverAlias must equal the driver's
        // alias, and the function's connPoolAlias must equal the pool's alias.
        for (String d : new String[] {"driver", "pool", "function"}) {
            Files.createDirectories(jdbc.resolve(d));
        }
        Files.writeString(jdbc.resolve("driver/PostgreSQL Driver.xml"), head
                + "    <value name=\"alias\">PostgreSQL Driver</value>\n"
                + "    <value name=\"jdbcDriver\">org.postgresql.Driver</value>\n" + tail);
        // The pool reaches this cluster through url() as USER with no password, holding 1 to 5
        // connections.
        Files.writeString(jdbc.resolve("pool/PostgreSQL Pool.xml"), head
                + "    <value name=\"alias\">PostgreSQL Pool</value>\n"
                + "    <value name=\"dbURL\">" + url() + "</value>\n"
                + "    <value name=\"userid\">" + USER + "</value>\n"
                + "    <number name=\"minConns\" type=\"java.lang.Integer\">1</number>\n"
                + "    <number name=\"maxConns\" type=\"java.lang.Integer\">5</number>\n"
                + "    <value name=\"driverAlias\">PostgreSQL Driver</value>\n" + tail);
        Files.writeString(jdbc.resolve("function/ISInternal.xml"), head
                + "    <value name=\"alias\">ISInternal</value>\n"
                + "    <value name=\"connPoolAlias\">PostgreSQL Pool</value>\n"
                + "    <value name=\"autoCommit\">true</value>\n" + tail);
    }

    public void close() throws Exception {
        // Immediate mode stops without waiting for clients, so connections still held by a server
        // under test do not hold up the stop.
        run("pg_ctl", "-D", dir.resolve("data").toString(), "-m", "immediate", "-w", "stop");
        try (java.util.stream.Stream<Path> all = Files.walk(dir)) {
            // Reverse path order visits children before their parents, so each directory is empty
            // by the time it is deleted. delete's result is dropped, so a file that cannot be
            // removed is left behind silently.
            all.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }
}
