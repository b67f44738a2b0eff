package com.wm.net.socket.pool;

import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * The sockets that internal servers opened to this (reverse gateway) server, pooled by the
 * internal port they serve. A request takes one (waiting up to its timeout), uses it and puts
 * it back; a broken one is closed.
 */
public class SocketPoolManager {

    private static final SocketPoolManager current = new SocketPoolManager();

    private final Map<Integer, LinkedList<Socket>> pools = new HashMap<Integer, LinkedList<Socket>>();
    private final Map<Integer, Integer> waiters = new HashMap<Integer, Integer>();

    public SocketPoolManager() {
    }

    /** The socket pools of this server. */
    public static SocketPoolManager getCurrent() {
        return current;
    }

    /** Seconds between checks of the pooled sockets (watt.net.socketpool.sweeperInterval). */
    public static int getSweeperInterval() {
        return com.wm.util.Config.getIntProperty(60, "watt.net.socketpool.sweeperInterval");
    }

    /** One pool a port, with the number of sockets it holds now. */
    public synchronized java.util.Collection<SocketPool> getPools() {
        java.util.List<SocketPool> l = new java.util.ArrayList<SocketPool>();
        for (Map.Entry<Integer, LinkedList<Socket>> e : pools.entrySet()) {
            l.add(new SocketPool(e.getKey(), e.getValue().size()));
        }
        return l;
    }

    /**
     * A pooled socket of the port, waiting up to timeout ms (0: no wait); with testConnection,
     * closed sockets are dropped. Null when none comes in time.
     */
    public synchronized Socket get(int port, boolean testConnection, long timeout) {
        long end = System.currentTimeMillis() + Math.max(timeout, 0);
        while (true) {
            LinkedList<Socket> pool = pools.get(port);
            while (pool != null && !pool.isEmpty()) {
                Socket s = pool.removeFirst();
                if (!testConnection || SocketWrapper.isValidRGSocket(s)) {
                    return s;
                }
                closeSocket(s);
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    public Socket get(int port, boolean testConnection, int timeout) {
        return get(port, testConnection, (long) timeout);
    }

    /** Returns a socket of the given internal port to the pool. */
    public synchronized void put(String remoteHost, int port, Socket s) {
        if (s == null || s.isClosed()) {
            return;
        }
        LinkedList<Socket> pool = pools.get(port);
        if (pool == null) {
            pool = new LinkedList<Socket>();
            pools.put(port, pool);
        }
        pool.addLast(s);
        notifyAll();
    }

    /** Closes the socket and forgets it. */
    public synchronized void close(Socket s) {
        for (LinkedList<Socket> pool : pools.values()) {
            pool.remove(s);
        }
        closeSocket(s);
    }

    public synchronized void addWaiter(int port) {
        Integer n = waiters.get(port);
        waiters.put(port, n == null ? 1 : n + 1);
    }

    public synchronized void removeWaiter(int port) {
        Integer n = waiters.get(port);
        if (n != null) {
            if (n <= 1) {
                waiters.remove(port);
            } else {
                waiters.put(port, n - 1);
            }
        }
    }

    public static void closeSocket(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // closing a broken socket
            }
        }
    }

    /**
     * Whether the failure is of the connection itself (reset, closed, refused), so another socket
     * may succeed; with timeoutIsFailure, a read timeout counts too.
     */
    public static boolean isSocketFailure(IOException e, boolean timeoutIsFailure) {
        if (e instanceof SocketTimeoutException) {
            return timeoutIsFailure;
        }
        return e instanceof SocketException || e instanceof ConnectException || e instanceof java.io.EOFException;
    }
}
