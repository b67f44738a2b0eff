/*
 * Forwards each static call to the SessionManager that SessionManager.create() returns, fetched
 * anew on every call; the class keeps no state of its own and cannot be instantiated.
 */
package com.wm.app.b2b.server;

import java.util.Enumeration;

/**
 * Static access to the server's sessions, kept by the SessionManager singleton.
 */
public class StateManager {

    private StateManager() {
    }

    /**
     * Any failure of SessionManager.create() becomes an unchecked IllegalStateException that keeps
     * the original as its cause, so no caller has to declare checked exceptions.
     */
    private static SessionManager mgr() {
        try {
            return SessionManager.create();
        } catch (Exception e) {
            throw new IllegalStateException("The session manager cannot start: " + e.getMessage(), e);
        }
    }

    public static Session createContext(String name) {
        return mgr().createContext(name);
    }

    /**
     * The timeout, name and user pass through as given; the four-argument form also says whether
     * an event is generated.
     */
    public static Session createContext(long timeout, String name, User user) {
        return mgr().createContext(timeout, name, user);
    }

    public static Session createContext(long timeout, String name, User user, boolean generateEvent) {
        return mgr().createContext(timeout, name, user, generateEvent);
    }

    public static Session getSession(String ssnid) {
        return mgr().getSession(ssnid);
    }

    public static Enumeration<String> getSessionIDs() {
        return mgr().getSessionIDs();
    }

    /**
     * Maps onto the manager's saveSession, the only method here whose name differs from the one it
     * calls.
     */
    public static void saveContext(Session session) {
        mgr().saveSession(session);
    }

    public static void deleteContext(String ssnid) {
        mgr().deleteContext(ssnid);
    }

    public static void killContext(String ssnid) {
        mgr().killContext(ssnid);
    }

    public static boolean isCurrent(String ssnid) {
        return mgr().isCurrent(ssnid);
    }

    /** The idle timeout of sessions. */
    public static long getTimeout() {
        return mgr().getTimeout();
    }

    /** True while the server accepts no new sessions (quiesce mode). */
    public static boolean isQuiesced() {
        return mgr().isQuiesced();
    }
}
